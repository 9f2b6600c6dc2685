/*
 * Container base with one helper that sets a view's over-scroll mode by platform version: always
 * above API level R, never on R and below, and a null view is ignored.
 */
package app.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public abstract class OverScrollContainer extends AnimatedContainer {
    public OverScrollContainer(Context context) {
        super(context);
    }

    public OverScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void applyOverScrollMode(View container) {
        if (container != null) {
            int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                ? OVER_SCROLL_ALWAYS
                : OVER_SCROLL_NEVER;
            container.setOverScrollMode(mode);
        }
    }
}
