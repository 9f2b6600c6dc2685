/*
 * Frame layout whose single flag decides whether it intercepts all touch events (true, the
 * default) or lets them reach its children.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptableFrameLayout extends FrameLayout {
    private boolean interceptable = true;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptable;
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }
}
