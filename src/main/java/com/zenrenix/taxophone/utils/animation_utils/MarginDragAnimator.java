/*
 * Moves a panel view vertically by rewriting its top layout margin as a finger drags it, and fades
 * a background view according to how far the panel sits between a top bound and the screen bottom.
 * onTouchEvent is the entry point: it takes a DragState built by createState for each event,
 * tracks vertical velocity, and sends DOWN, MOVE and UP/CANCEL actions to the helpers. While
 * moving, moveByDelta shifts the margin and may end the drag early at either bound. On release,
 * computeFinishAction picks a direction and animateFinish animates the rest of the way. The drag
 * flags, startY and the listener come from DraggableTouchHelper and are shared with it.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import app.util3.DisplayUtils;

public class MarginDragAnimator extends DraggableTouchHelper {

	/**
	 * Latest vertical velocity in pixels per second for the active pointer, positive downward;
	 * zeroed after each release and by reset.
	 */
	private float yVelocity;

	private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

	// Computed once, when the animator is created.
	final int animationDuration = Math.abs(yVelocity) >= 2000 ? 50 : 150;

	/**
	 * Obtained on ACTION_DOWN and recycled on UP/CANCEL, so it is null between gestures; the MOVE
	 * branch checks for that.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Both margin readers require the view's layout params to be MarginLayoutParams; any other
	 * type throws ClassCastException at the cast.
	 */
	private int getViewTopMargin(View view) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return params.topMargin;
	}

	private int getStateTopMargin(DragState dragState) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragState.view.getLayoutParams();
		return params.topMargin;
	}

	private void resetVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		else {
			velocityTracker.clear();
		}
	}

	private boolean isActionUpOrCancel(DragState dragState) {
		return dragState != null &&
			( dragState.event.getAction() == MotionEvent.ACTION_UP ||
				dragState.event.getAction() == MotionEvent.ACTION_CANCEL );
	}

	private boolean isActionMove(DragState dragState) {
		return dragState != null && dragState.event.getAction() == MotionEvent.ACTION_MOVE;
	}

	private boolean isActionDown(DragState dragState) {
		return dragState != null && dragState.event.getAction() == MotionEvent.ACTION_DOWN;
	}

	private static void hideView(DragState dragState) {
		dragState.backgroundView.setVisibility(View.GONE);
	}

	/**
	 * The isLocked latch lets onOrderUpdated fire once even if both the move bound check and the
	 * finish animation reach here; only startDrag or reset clears it.
	 */
	private void finishOpening() {
		if (!isLocked) {
			isLocked = true;
			if (listener != null) {
				listener.onOrderUpdated();
			}
			dragStarted = false;
		}
	}

	/**
	 * Same latch pattern with isSnapping, so onOrderCancelled fires at most once until startDrag
	 * or reset clears it.
	 */
	private void finishClosing() {
		if (!isSnapping) {
			isSnapping = true;
			if (listener != null) {
				listener.onOrderCancelled();
			}
			dragStarted = false;
		}
	}

	/**
	 * Pushes the view fully below the screen; the screen height is also what DragState uses as
	 * bottomBound.
	 */
	private void setTopMarginToMax(DragState dragState) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragState.view.getLayoutParams();
		params.topMargin = DisplayUtils.getScreenHeight();
		dragState.view.setLayoutParams(params);
		dragState.view.requestLayout();
	}

	private void setTopMarginToMin(DragState dragState) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragState.view.getLayoutParams();
		params.topMargin = dragState.topBound;
		dragState.view.setLayoutParams(params);
		dragState.view.requestLayout();
	}

	private void shiftTopMargin(DragState dragState, int delta) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragState.view.getLayoutParams();
		// Clamped at 0 so a large upward delta cannot give a negative margin, e.g. margin 10 with
		// delta -25 gives 0.
		params.topMargin = Math.max(params.topMargin + delta, 0);
		dragState.view.setLayoutParams(params);
		dragState.view.requestLayout();
	}

	private void updateViewAlpha(DragState dragState) {
		if (dragState.backgroundView.getAlpha() >= 0) {
			float currentY = dragState.view.getY();
			int topBound = dragState.topBound;
			int bottomBound = dragState.bottomBound;
			// Alpha falls linearly from 1 at topBound to 0 at bottomBound; e.g. top 100, bottom
			// 1100 and y 600 give 1 - 500/1000 = 0.5.
			float currentAlpha = 1 - (1f * ((int) currentY - topBound)) / (bottomBound - topBound);
			dragState.backgroundView.setAlpha(currentAlpha);
		}
	}

	private boolean hasAllViews(DragState dragState) {
		return dragState != null && dragState.event != null && dragState.view != null && dragState.backgroundView != null;
	}

	private void computeFinishAction(DragState dragState) {
		float currentY = dragState.view.getY();
		int topBound = dragState.topBound;
		int bottomBound = dragState.bottomBound;
		// Holds the fraction of the way from topBound to bottomBound, 0 at the top and 1 at the
		// bottom.
		float currentAlpha = (1f * ((int) currentY - topBound)) / (bottomBound - topBound);

		// A fast downward fling always finishes by moving down.
		if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && Math.abs(yVelocity) >= 2000) {
			finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
			return;
		}

		// Less than a quarter of the way down snaps back up: top 100, bottom 1100 and y 300 give
		// 0.2, so MOVE_UP, while y 400 gives 0.3, so MOVE_DOWN.
		if (currentAlpha < 0.25f) {
			finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
		}
		else {
			finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
		}
	}

	/**
	 * deltaY is the raw-Y change since the previous event, so the margin moves in increments; the
	 * bound checks use the margin this step would produce.
	 */
	private void moveByDelta(DragState dragState, int deltaY) {
		int stateTopMargin = getStateTopMargin(dragState);
		int nextTopMargin = stateTopMargin + deltaY;

		if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {

			// Moving down past bottomBound, or with a margin still above topBound, jumps straight
			// to the bottom and ends the drag through finishOpening.
			if (nextTopMargin >= dragState.bottomBound || nextTopMargin < dragState.topBound) {
				setTopMarginToMax(dragState);
				updateViewAlpha(dragState);
				finishOpening();
			}
			else {
				shiftTopMargin(dragState, deltaY);
				updateViewAlpha(dragState);
			}
		}
		else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
			// Moving up to or past topBound snaps to topBound and ends the drag through
			// finishClosing.
			if (nextTopMargin >= dragState.bottomBound || nextTopMargin <= dragState.topBound) {
				setTopMarginToMin(dragState);
				updateViewAlpha(dragState);
				finishClosing();
			}
			else {
				shiftTopMargin(dragState, deltaY);
				updateViewAlpha(dragState);
			}
		}

	}

	private void animateFinish(DragState dragState) {
		if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
			PropertyAnimator animator;
			int topMargin = getViewTopMargin(dragState.view);
			int topBound = dragState.topBound;

			// Already at or above the top bound, so there is nothing to animate and the close
			// completes at once.
			if (topMargin <= topBound) {
				finishClosing();
			}
			else {
				animator = ViewAnimationUtils.createAnimator(dragState.view,
					ViewAnimationUtils.AnimatedProperty.MARGIN_TOP, topMargin, topBound, animationDuration);
				animator.setInterpolator(interpolator);
				animator.setEndListener(() -> finishClosing());
				dragState.backgroundView.animate().alpha(1f).setDuration(animationDuration).start();

				animator.start();
			}
		}
		else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
			PropertyAnimator animator = ViewAnimationUtils.createAnimator(dragState.view,
				ViewAnimationUtils.AnimatedProperty.MARGIN_TOP, getViewTopMargin(dragState.view),
				dragState.bottomBound, animationDuration);
			animator.setInterpolator(interpolator);
			animator.setEndListener(() -> finishOpening());
			// The background fades out and is set GONE when its fade ends.
			dragState.backgroundView.animate().alpha(0f).setDuration(animationDuration)
				.withEndAction(() -> hideView(dragState)).start();

			animator.start();
		}
	}

	/**
	 * Runs on every MOVE but acts only on the first one of a gesture: it notifies
	 * onOrderTimeChanged and clears both finish latches so the drag can end again.
	 */
	@Override
	protected void startDrag() {
		if (!dragStarted) {
			dragStarted = true;
			if (listener != null) {
				listener.onOrderTimeChanged();
			}
			isSnapping = false;
			isLocked = false;
		}
	}

	/**
	 * topMargin becomes DragState.topBound, the upper limit for the view's margin.
	 */
	public DragState createState(int topMargin,
		MotionEvent event, View view, View backgroundView) {
		return new DragState(topMargin, event, view, backgroundView);
	}

	/**
	 * Events whose state has any null part are ignored.
	 */
	public void onTouchEvent(DragState dragState) {
		if (!hasAllViews(dragState)) {
			return;
		}

		// ACTION_POINTER_DOWN and ACTION_POINTER_UP match none of these branches, so extra fingers
		// neither start nor end a drag.
		if (isActionDown(dragState)) {
			startY = (int) dragState.event.getRawY();
			// Reset the velocity count.
			resetVelocityTracker();
			velocityTracker.addMovement(dragState.event);
		}
		else if (isActionMove(dragState)) {
			if (velocityTracker != null) {
				// For ACTION_MOVE the action index is 0, so velocity is read for the first
				// pointer.
				int pointerId = dragState.event.getPointerId(dragState.event.getActionIndex());
				velocityTracker.addMovement(dragState.event);
				// 1000 provides pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				yVelocity = velocityTracker.getYVelocity(pointerId);
			}

			// Drag began - so update our start position.
			if (startY == -1) {
				startY = (int) dragState.event.getRawY();
			}

			updateDirection(dragState.event);
			startDrag();
			// Trace: startY 500 and raw Y 512 give delta 12, then startY becomes 512 so the next
			// move is measured from there.
			moveByDelta(dragState, (int) dragState.event.getRawY() - startY);
			startY = (int) dragState.event.getRawY();
		}
		else if (isActionUpOrCancel(dragState)) {
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			// Must run before yVelocity is zeroed below, since a fast downward fling decides the
			// finish direction.
			computeFinishAction(dragState);
			animateFinish(dragState);
			dragStarted = false;
			startY = -1;
			yVelocity = 0;
		}
	}

	/**
	 * Clears the gesture flags without touching the view or the velocity tracker; startY -1 makes
	 * the next MOVE pick its own start.
	 */
	public void reset() {
		dragStarted = false;
		isSnapping = false;
		isLocked = false;
		startY = -1;
		yVelocity = 0;
	}

	/**
	 * Per-event bundle of the touch event, the dragged view, the background view and the vertical
	 * bounds.
	 */
	public static class DragState {
		public final int topBound;
		public final int bottomBound;
		public final MotionEvent event;
		public final View view;
		public final View backgroundView;

		public DragState(int bound, MotionEvent event, View view, View backgroundView) {
			this.topBound = bound;
			this.event = event;
			this.view = view;
			this.backgroundView = backgroundView;
			// bottomBound is the screen height at the moment the state is built, which matches the
			// margin setTopMarginToMax applies.
			bottomBound = DisplayUtils.getScreenHeight();
		}
	}

}
