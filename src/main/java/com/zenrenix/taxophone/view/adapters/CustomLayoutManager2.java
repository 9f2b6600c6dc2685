/*
 * Makes smooth scrolls stop with the target row at the start of the list. Each
 * smoothScrollToPosition call starts a new StartSmoothScroller, whose offset lines up the row's
 * start with the box's start and whose speed is 50 over the screen density in milliseconds per
 * pixel.
 */
package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager2 extends LinearLayoutManager {

    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class StartSmoothScroller extends LinearSmoothScroller {

        StartSmoothScroller(Context context) {
            super(context);
        }

        // Aligns the start of the target view with the start of the box.
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: a row starting at 400 in a box starting at 0 gives -400, moving the row 400
            // pixels toward the start.
            return (boxStart) - (viewStart);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // At 480 dpi each pixel takes about 0.104 ms, slower than the centered scroller's 30
            // over density.
            return 50f / displayMetrics.densityDpi;
        }

    }
}
