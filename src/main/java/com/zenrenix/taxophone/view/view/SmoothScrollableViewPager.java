/*
 * Makes a page pager whose swipes can be turned off and whose programmatic page changes always
 * animate for a fixed time. The constructor uses reflection to replace ViewPager's private
 * mScroller with FixedDurationScroller. Both touch entry points are gated by scrollEnabled, which
 * setScrollable changes.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.view.view.main_menu.RtlViewPager;

import java.lang.reflect.Field;

import app.log.AppLogger;

public class SmoothScrollableViewPager extends RtlViewPager {

    private boolean scrollEnabled = true;

    /**
     * If the field lookup or assignment throws, the stack trace is printed and the default
     * scroller remains.
     */
    private void replaceScroller() {
        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // When scrolling is disabled, touches are never intercepted. An
            // IllegalArgumentException from the pager's touch handling is logged and treated as
            // not intercepted.
            return this.scrollEnabled && super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.scrollEnabled && super.onTouchEvent(event);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollEnabled = scrollable;
    }

    public static class FixedDurationScroller extends Scroller {


        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so every scroll takes 400 ms with deceleration.
            super.startScroll(startX, startY, dx, dy, 400);
        }

    }
}
