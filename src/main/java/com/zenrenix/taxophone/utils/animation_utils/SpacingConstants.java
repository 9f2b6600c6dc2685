/*
 * Computes, once at class load, a total spacing in pixels: a medium icon size plus two small
 * margins, read from the app's resources.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

abstract class SpacingConstants {
    private static final int TOTAL_SPACING;

    static {
        Resources resources = TaxophoneApplication.instance().getResources();
        // Each dimension is truncated separately before summing. For example, 24.6 + 8.4 + 8.4
        // gives 24 + 8 + 8 = 40, not 41.
        TOTAL_SPACING = (int) resources.getDimension(R.dimen.medium_icon_size)
                + (int) resources.getDimension(R.dimen.small_margin)
                + (int) resources.getDimension(R.dimen.small_margin);
    }

    static int getTotalSpacing() {
        return TOTAL_SPACING;
    }
}
