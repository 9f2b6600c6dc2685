/*
 * Lets a constraint layout either claim every touch stream or pass it to its children, depending
 * on one switchable flag.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptableConstraintLayoutLayout extends ConstraintLayout {
    private boolean interceptable = true;

    public InterceptableConstraintLayoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the flag is true, which is the default, every gesture goes to this layout's own
        // onTouchEvent. While it is false, children receive the events.
        return interceptable;
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public String toString() {
        // Describes which side currently gets touches, for logging.
        return interceptable ? "layout scrollable" : "content scrollable";
    }
}
