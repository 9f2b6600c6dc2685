/*
 * Common abstract base for the app's fragments, adding an over-scroll helper on top of
 * NestedFragmentsFragment.
 */
package com.zenrenix.taxophone.view.fragments.base;

import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

abstract public class BaseFragment extends NestedFragmentsFragment {

    @Keep
    public BaseFragment() {

    }

    protected void setupOverScroll(@NonNull View container) {
        // Above Android 11, e.g. API 31, the container always over-scrolls; on API 30 and below it
        // never does.
        int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER;
        container.setOverScrollMode(mode);
    }
}
