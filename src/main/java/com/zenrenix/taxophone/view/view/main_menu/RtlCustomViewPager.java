/*
 * In right-to-left layouts the pager is rotated 180 degrees around the Y axis, and so is each
 * child added while RTL. Pages therefore swipe in mirrored order while their content still reads
 * normally.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenrenix.taxophone.view.view.CustomViewPager;

public class RtlCustomViewPager extends CustomViewPager {
    public RtlCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            setRotationY(180);
        }
    }

    @Override
    public void onViewAdded(View child) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180);
        }
        super.onViewAdded(child);
    }
}
