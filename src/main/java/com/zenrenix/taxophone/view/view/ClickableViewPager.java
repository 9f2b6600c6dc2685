/*
 * A view pager that reports confirmed single taps to an optional listener. A GestureDetector fed
 * from the pager's own touch listener recognises the tap, so double taps and swipes do not count
 * as clicks.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends CustomViewPager {

	public interface OnPagerClickListener {
		void onPagerClick(ViewPager pager);
	}

	private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(onViewPagerClickListener != null) {
				onViewPagerClickListener.onPagerClick(ClickableViewPager.this);
			}
			return true;
		}
	}

	private OnPagerClickListener onViewPagerClickListener;

	private void setupGestureDetector() {
    	final GestureDetector gd = new GestureDetector(getContext(), new SingleTapListener());

		setOnTouchListener((v, event) -> {
			gd.onTouchEvent(event);
			// Returning false leaves every event to the pager, so swiping between pages still
			// works while the detector only watches.
			return false;
		});
	}

	public ClickableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

    	setupGestureDetector();
	}

	public void setOnViewPagerClickListener(@Nullable OnPagerClickListener onViewPagerClickListener) {
		this.onViewPagerClickListener = onViewPagerClickListener;
	}
}
