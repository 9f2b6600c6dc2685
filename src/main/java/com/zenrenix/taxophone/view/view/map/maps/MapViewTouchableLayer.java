/*
 * Touch layer over the map that turns raw touches into map touches, taps and long presses for a
 * TouchListener. When long presses are enabled, a down event schedules a long press one second
 * later, and events are held back while it is pending. Moving beyond the tap slop cancels it, and
 * held gestures then resume starting with a synthetic down. Taps are recognized on release, and
 * the touch handler is hooked to the inflated inner view only once the layer is attached.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.R;

import app.util3.DisplayUtils;
import app.widget.OverScrollContainer;

public class MapViewTouchableLayer extends OverScrollContainer {

	/**
	 * Screen width captured once when the class loads; isEdgeSwipe measures the right edge from
	 * it.
	 */
	private static final int screenWidth = DisplayUtils.getScreenWidth();

	private double downX;

	private double downY;

	private long downTime = -1;

	private boolean longPressTriggered;

	private boolean clickHandled;

	private boolean multiTouchHandled;

	private Handler handler;

	private boolean longPressPending;

	private Runnable longPressRunnable;

	private int lastAction = -1;

	private TouchListener listener;

	private boolean longPressable;

	private boolean touchEnabled;

	private View touchTarget;

	/**
	 * Also removes the scheduled long press and drops its handler, so the next down schedules a
	 * fresh one.
	 */
	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		if (handler != null && longPressRunnable != null) {
			handler.removeCallbacks(longPressRunnable);
			handler = null;
			longPressRunnable = null;
		}
		longPressPending = false;
	}

	/**
	 * Schedules at most one long press at a time; the event is copied because the system reuses
	 * MotionEvent objects after dispatch.
	 */
	private void scheduleLongPress(final MotionEvent event) {
		if (handler == null && longPressRunnable == null) {
			longPressPending = true;
			handler = new Handler();
			final MotionEvent pressEvent = MotionEvent.obtain(event);
			longPressRunnable = () -> fireLongPress(pressEvent);
			handler.postDelayed(longPressRunnable, 1000);
		}
	}

	private void handleMove(MotionEvent event) {
		if (isWithinTapSlop(event)) {
			scheduleLongPress(event);
		} else {
			cancelLongPress();
		}
	}

	/**
	 * Fires only when the press is still pending and the saved event has a single pointer. In
	 * every case the pending state is cleared, so isLongPressPending turns false.
	 */
	private void fireLongPress(MotionEvent event) {
		if (longPressPending && listener != null && event.getPointerCount() == 1) {
			listener.onLongPress(event);
			longPressTriggered = true;
		}
		handler = null;
		longPressRunnable = null;
		longPressPending = false;
	}

	/**
	 * Apart from a recognized tap, every event ends with performClick and is recorded in
	 * lastAction, and all paths return true. With long presses off, events pass straight to the
	 * listener.
	 */
	private boolean onTouch(View v, MotionEvent event) {
		if (touchEnabled) {
			if (longPressable) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						longPressTriggered = false;
						clickHandled = false;
						multiTouchHandled = false;
						downX = event.getX();
						downY = event.getY();
						handleMove(event);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						cancelLongPress();
						// Only a real release can be a tap, while a cancel just ends the gesture.
						// A tap is consumed here and is not passed to onMapTouch.
						boolean tapped = event.getAction() == MotionEvent.ACTION_UP && handleUp(event);
						downX = -1;
						downY = -1;
						if (tapped) {
							return true;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						handleMove(event);
						break;
				}
				if (!isLongPressPending() && !longPressTriggered) {
					// Events held back while waiting for a long press start with a replayed down event
					if (!clickHandled) {
						clickHandled = true;
						int original = event.getAction();
						event.setAction(MotionEvent.ACTION_DOWN);
						dispatchToListener(event);
						event.setAction(original);
					}
					// A second pointer that arrives after dispatch resumes is recorded. If extra
					// pointers appear without that event having been seen, a synthetic
					// second-pointer down is sent once first.
					if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
						multiTouchHandled = true;
					} else if (event.getPointerCount() > 1 && !multiTouchHandled) {
						int original = event.getAction();
						event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
						dispatchToListener(event);
						event.setAction(original);
					}
					dispatchToListener(event);
				}
			} else {
				dispatchToListener(event);
			}
		}
		v.performClick();
		lastAction = event.getAction();
		return true;
	}

	private void dispatchToListener(MotionEvent event) {
		if (listener != null) {
			listener.onMapTouch(event);
		}
	}

	/**
	 * A tap is a release within 200 ms of the down, with under 20 pixels of movement on each axis
	 * and one pointer. For example, a down at (100, 100) and an up 150 ms later at (110, 105)
	 * shift 10 and 5, so onTap fires.
	 */
	private boolean handleUp(MotionEvent event) {
		long currentTime = System.currentTimeMillis() - downTime;
		boolean shortTap = currentTime <= 200;
		double xShift = Math.abs(downX - event.getX());
		double yShift = Math.abs(downY - event.getY());
		boolean miniShift = xShift < 20 && yShift < 20 && event.getPointerCount() == 1;
		if (shortTap && miniShift) {
			if (listener != null) listener.onTap(event);
		}
		return shortTap && miniShift;
	}

	private void attachTouchListener() {
		touchTarget.setOnTouchListener(this::onTouch);
	}

	/**
	 * Uses the same 20-pixel, single-pointer test as handleUp; with zero recorded down
	 * coordinates, any event counts as within slop.
	 */
	private boolean isWithinTapSlop(MotionEvent event) {
		if (downX != 0 && downY != 0) {
			double xShift = Math.abs(downX - event.getX());
			double yShift = Math.abs(downY - event.getY());
			return xShift < 20 && yShift < 20 && event.getPointerCount() == 1;
		}
		return true;
	}

	/**
	 * True for a cancel that directly follows a down.
	 */
	public boolean isCancelAfterDown(MotionEvent event) {
		return lastAction == MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_CANCEL;
	}

	/**
	 * On Android 10 and later, a down within 80 pixels of either screen edge counts as an edge
	 * swipe.
	 */
	public boolean isEdgeSwipe(MotionEvent ev) {
		return ev.getAction() == MotionEvent.ACTION_DOWN &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				(ev.getRawX() < 80 || screenWidth - ev.getRawX() < 80);
	}

	public boolean isLongPressPending() {
		return handler != null && longPressRunnable != null;
	}

	public boolean wasLongPressTriggered() {
		return longPressTriggered;
	}

	@Override
	public void onAttached() {
		if (isAttached()) {
			attachTouchListener();
		}
	}

	public void inflateView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
		touchTarget = findViewById(R.id.map_view_touchable_layer);
	}

	public MapViewTouchableLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelLongPress();
		super.onDetachedFromWindow();
	}

	public void setListener(TouchListener listener) {
		this.listener = listener;
	}

	public void setLongPressable(boolean longPressable) {
		this.longPressable = longPressable;
	}

	/**
	 * A true resource flag keeps touch enabled even when the caller turns interaction off.
	 */
	public void setMapUserInteractionEnabled(boolean enabled) {
		touchEnabled = enabled || getResources().getBoolean(R.bool.interactable);
	}

	public interface TouchListener {
		void onMapTouch(MotionEvent event);

		void onTap(MotionEvent event);

		void onLongPress(MotionEvent event);
	}
}
