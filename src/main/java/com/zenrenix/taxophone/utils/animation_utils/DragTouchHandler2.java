/*
 * Drives a panel that can be shown, hidden and dragged vertically. animateShow and animateHide
 * fade the background, content, handle and moving view together. handleTouch receives a DragTarget
 * for each touch event and turns those events into drags of the moving view's top margin between
 * topLimit and bottomLimit. A down event records the handle's top and starts velocity tracking,
 * move events shift the margin and fade the views, and up or cancel picks a finish action from
 * fling speed or position and snaps to it. Drag state is held in fields shared across calls, so
 * one handler must see a single gesture's events in order, and resetState clears that state after
 * each release.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.MoveDirection;

import app.util3.DisplayUtils;

public class DragTouchHandler2 {
    private final Context context;

    /**
     * Measured in pixels per second, because updateVelocity passes 1000 ms to
     * computeCurrentVelocity. A release at this speed or faster in the current move direction
     * finishes in that direction, whatever the position.
     */
    protected final float flingVelocityThreshold = 4000;
    /**
     * Used when the release is not a fling and the move is downward: the panel snaps back up if
     * its distance from topLimit is under this share of the travel range.
     */
    protected final float topFraction = 0.15f;
    /**
     * Used when the release is not a fling and the move is upward: the panel snaps down if its
     * distance from topLimit is over this share of the travel range.
     */
    protected final float bottomFraction = 0.85f;
    /**
     * Pixel tolerance for treating the handle's top as still at its down-event position startTop.
     */
    private final int alignThreshold = 10;
    private final int shortDuration = 200;
    private final int snapDuration = 100;
    /**
     * Lowest top margin dragMove allows and the snap target for MOVE_UP. It is fixed at
     * construction.
     */
    private final int topLimit;
    /**
     * Highest top margin dragMove allows and the snap target for MOVE_DOWN. It is fixed at
     * construction.
     */
    private final int bottomLimit;

    /**
     * A value of -1 means no down event has been seen yet, and handleDragUpdate ignores moves
     * while it holds.
     */
    private float startTop = -1f;

    private VelocityTracker velocityTracker;
    /**
     * Holds the last Y velocity computed on a move event. It outlives the recycled tracker, so
     * computeFinishAction can still read it on release.
     */
    private float velocityY;

    /**
     * Set during a move once the handle's top is within alignThreshold of startTop. After that,
     * isNearStart returns false for the rest of the gesture.
     */
    private boolean reachedTarget;
    /**
     * Becomes true on the first move event, and only when a callback was given. If it stays false,
     * computeFinishAction yields UNKNOWN and the release does nothing.
     */
    private boolean dragStarted;

    private FinishAction finishAction = FinishAction.UNKNOWN;
    private MoveDirection moveDirection = MoveDirection.NONE;
    /**
     * The raw Y of the previous move event, or -1 before any move. updateMoveDirection and
     * dragMove both measure against it.
     */
    private float lastRawY = -1f;

    /**
     * onDragStart fires once per gesture, on its first move. onMoveUp and onMoveDown fire on every
     * move event while the handle sits at a limit moving that way, or when a release settles at
     * that limit. onTargetReached fires on a release near the start position when no move event
     * came back within that range.
     */
    public interface DragCallback {
        void onTargetReached();

        void onDragStart();

        void onMoveUp();

        void onMoveDown();
    }

    /**
     * Starts five 200 ms animations at once. They fade in the background, moving view, content and
     * handle, and move the moving view's margin from collapsedMargin to expandedMargin.
     */
    public void animateShow(DragTarget target) {
        if (!isValid(target)) return;

        PropertyAnimator backgroundAnimator = ViewAnimationUtils.createAnimator(
                target.backgroundView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, shortDuration);

        PropertyAnimator marginAnimator = ViewAnimationUtils.createAnimator(
                target.movingView,
                ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                target.collapsedMargin, target.expandedMargin, shortDuration);

        PropertyAnimator dragAlpha = ViewAnimationUtils.createAnimator(
                target.dragHandle,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, shortDuration);

        PropertyAnimator contentAnimator = ViewAnimationUtils.createAnimator(
                target.movingView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, shortDuration);

        PropertyAnimator footerAlpha = ViewAnimationUtils.createAnimator(
                target.contentView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, shortDuration);

        // Only the background fade carries the caller's listener, so the caller hears once, when
        // that fade ends.
        backgroundAnimator.setEndListener(target.endListener);
        backgroundAnimator.start();
        marginAnimator.start();
        contentAnimator.start();
        footerAlpha.start();
        dragAlpha.start();
    }

    /**
     * Fades every view from 1 to 0 over shortDuration. As in animateShow, only the background
     * animation reports to endListener.
     */
    public void animateHide(DragTarget target) {
        if (!isValid(target)) return;

        PropertyAnimator footerAnim = ViewAnimationUtils.createAnimator(
                target.contentView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, shortDuration);

        PropertyAnimator marginAnim = ViewAnimationUtils.createAnimator(
                target.movingView,
                ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                target.collapsedMargin, target.expandedMargin, shortDuration);

        PropertyAnimator dragAnim = ViewAnimationUtils.createAnimator(
                target.dragHandle,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, shortDuration);

        PropertyAnimator contentAnim = ViewAnimationUtils.createAnimator(
                target.movingView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, shortDuration);

        PropertyAnimator backgroundAnim = ViewAnimationUtils.createAnimator(
                target.backgroundView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, shortDuration);

        backgroundAnim.setEndListener(target.endListener);
        backgroundAnim.start();
        contentAnim.start();
        marginAnim.start();
        dragAnim.start();
        footerAnim.start();
    }

    public void handleTouch(DragTarget target, DragCallback callback) {
        // Ignores events whose target, event or main views are missing, so a stray event changes
        // no state.
        if (!isValidMove(target)) return;

        if (target.event.getAction() == MotionEvent.ACTION_DOWN) {
            startVelocityTracking();
            // Adds the down event so the later velocity measurement includes the gesture's
            // starting point.
            velocityTracker.addMovement(target.event);
            // Records the handle's top at the moment of the press. Later checks measure against
            // the handle, while dragging moves movingView.
            startTop = target.dragHandle.getTop();
        } else if (target.event.getAction() == MotionEvent.ACTION_MOVE) {
            // The order matters. lastRawY is written last, so updateMoveDirection and dragMove
            // compare this event against the previous one. On the first move after a down event,
            // lastRawY is still -1, so that event only records its Y and moves nothing.
            updateVelocity(target);
            notifyDragStart(callback);
            updateMoveDirection(target);
            handleDragUpdate(target, callback);
            lastRawY = target.event.getRawY();
        } else if (target.event.getAction() == MotionEvent.ACTION_UP ||
                target.event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Recycling before computeFinishAction is fine, because the velocity was already
            // cached in velocityY on the last move event.
            releaseVelocityTracker();
            computeFinishAction(target);
            // A release at the start position calls onTargetReached. With a null callback, the
            // code falls through to animateToFinish instead.
            if (isNearStart(target) && callback != null) {
                callback.onTargetReached();
            } else {
                animateToFinish(target, callback);
            }
            // finishAction is not cleared here. The next release always recomputes it before
            // reading it.
            resetState();
        }
    }

    private void updateVelocity(DragTarget target) {
        if (velocityTracker != null) {
            int pointerId = target.event.getPointerId(target.event.getActionIndex());
            velocityTracker.addMovement(target.event);
            // A unit of 1000 makes getYVelocity return pixels per second; downward motion is
            // positive.
            velocityTracker.computeCurrentVelocity(1000);
            velocityY = velocityTracker.getYVelocity(pointerId);
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            // recycle hands the tracker back to the framework, and nulling the field makes the
            // next down event obtain a fresh one.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void resetState() {
        startTop = -1f;
        lastRawY = -1f;
        reachedTarget = false;
        dragStarted = false;
        moveDirection = MoveDirection.NONE;
    }

    private int computeBottomLimit() {
        // Adds the status bar height to the screen height, so the panel can be pushed fully below
        // the visible area.
        return DisplayUtils.getStatusBarHeight(context) + DisplayUtils.getScreenHeight();
    }

    private int computeTopLimit() {
        // Reads the top margin dimension in pixels and truncates it to an int.
        float topMarginPx = TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.invoice_request_top_margin);
        return (int) topMarginPx;
    }

    private void startVelocityTracking() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void updateMoveDirection(DragTarget target) {
        float currentRawY = target.event.getRawY();
        // Equal Y values leave moveDirection unchanged, so a pause mid-drag keeps the last
        // direction.
        if (lastRawY == -1f) return;

        if (currentRawY > lastRawY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentRawY < lastRawY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    private boolean isAtBottom(DragTarget target) {
        // Both the position and the direction must match. A view resting at the bottom while the
        // finger moves up is not treated as at the bottom.
        return target.dragHandle.getTop() >= bottomLimit &&
                moveDirection == MoveDirection.MOVE_DOWN;
    }

    private boolean isNearStart(DragTarget target) {
        if (reachedTarget) return false;
        return Math.abs(target.dragHandle.getTop() - startTop) <= alignThreshold;
    }

    private boolean isValid(DragTarget target) {
        return target != null &&
                target.dragHandle != null &&
                target.backgroundView != null &&
                target.contentView != null;
    }

    private boolean isValidMove(DragTarget target) {
        return target != null &&
                target.event != null &&
                target.dragHandle != null &&
                target.backgroundView != null &&
                target.contentView != null;
    }

    private boolean isAtTop(DragTarget target) {
        return target.dragHandle.getTop() <= topLimit &&
                moveDirection == MoveDirection.MOVE_UP;
    }

    private void handleDragUpdate(DragTarget target, DragCallback callback) {
        // A move that arrives with no preceding down event is ignored.
        if (startTop == -1) return;

        // Pressing against a limit notifies the callback instead of moving. Only between the
        // limits, and once a direction is known, does the view move and fade.
        if (isAtTop(target)) notifyMoveUp(callback);
        else if (isAtBottom(target)) notifyMoveDown(callback);
        else if (moveDirection != MoveDirection.NONE) moveAndFade(target);

        if (Math.abs(target.dragHandle.getTop() - startTop) <= alignThreshold)
            reachedTarget = true;
    }

    private void computeFinishAction(DragTarget target) {
        // If no drag ever started, such as a tap, the result is UNKNOWN, so animateToFinish does
        // nothing.
        if (!dragStarted) {
            finishAction = FinishAction.UNKNOWN;
        } else if (moveDirection == MoveDirection.MOVE_DOWN &&
                velocityY >= flingVelocityThreshold) {
            finishAction = FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP &&
                velocityY <= -flingVelocityThreshold) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            // Example with topLimit 100 and bottomLimit 2100, giving totalDistance 2000. Moving
            // down to currentTop 350 gives distance 250, which is under 300, so the panel snaps
            // back up. Moving up to currentTop 1900 gives distance 1800, which is over 1700, so it
            // drops down.
            int currentTop = target.dragHandle.getTop();
            int distance = currentTop - topLimit;
            int totalDistance = bottomLimit - topLimit;

            if (moveDirection == MoveDirection.MOVE_DOWN) {
                finishAction = distance < totalDistance * topFraction
                        ? FinishAction.MOVE_UP
                        : FinishAction.MOVE_DOWN;
            } else if (moveDirection == MoveDirection.MOVE_UP) {
                finishAction = distance > totalDistance * bottomFraction
                        ? FinishAction.MOVE_DOWN
                        : FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.UNKNOWN;
            }
        }
    }

    private void moveAndFade(DragTarget target) {
        dragMove(target);
        updateFade(target);
    }

    private void updateFade(DragTarget target) {
        int currentTop = target.movingView.getTop();
        // Alpha falls as the view moves down, divided by bottomLimit and clamped to the range 0 to
        // 1. For example, topLimit 100, bottomLimit 2100 and top 1100 give 1 - 1000/2100, about
        // 0.52.
        float alpha = Math.max(1f - (float) (currentTop - topLimit) / bottomLimit, 0f);
        alpha = Math.min(alpha, 1f);
        target.movingView.setAlpha(alpha);
        target.contentView.setAlpha(alpha);

        // The handle always stays at 85% of the other views' opacity.
        float handleAlpha = alpha * 0.85f;
        target.dragHandle.setAlpha(handleAlpha);
        target.backgroundView.setAlpha(alpha);
    }

    private int getTopMargin(DragTarget target) {
        // The cast requires the moving view's layout params to be MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) target.movingView.getLayoutParams()).topMargin;
    }

    private void dragMove(DragTarget target) {
        // With no previous Y there is no delta to apply.
        if (lastRawY <= -1f) return;

        float deltaY = target.event.getRawY() - lastRawY;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                target.movingView.getLayoutParams();
        int currentTopMargin = params.topMargin;

        // Clamps the new margin into the range topLimit to bottomLimit. For example, margin 2050
        // plus delta 80 against bottomLimit 2100 cuts the delta to 50, ending exactly at 2100.
        if (currentTopMargin + deltaY > bottomLimit) {
            deltaY -= ((currentTopMargin + deltaY) - bottomLimit);
        } else if (currentTopMargin + deltaY < topLimit) {
            deltaY += (topLimit - (currentTopMargin + deltaY));
        }

        // The int cast drops any fractional part of the margin.
        params.topMargin = (int) (currentTopMargin + deltaY);
        target.movingView.setLayoutParams(params);
        target.movingView.requestLayout();
    }

    private void animateToFinish(DragTarget target, DragCallback callback) {
        // Snaps from the current margin to the limit unless isAtTop already holds. If it does, the
        // callback is notified at once.
        if (finishAction == FinishAction.MOVE_UP && !isAtTop(target)) {
            PropertyAnimator topMarginAnim = ViewAnimationUtils.createAnimator(
                    target.movingView,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getTopMargin(target), topLimit, snapDuration);
            // The callback fires only after the 100 ms snap ends, not when the finger lifts.
            topMarginAnim.setEndListener(() -> onMoveUpFinished(callback));
            topMarginAnim.start();
        } else if (finishAction == FinishAction.MOVE_DOWN &&
                !isAtBottom(target)) {
            PropertyAnimator bottomMarginAnim = ViewAnimationUtils.createAnimator(
                    target.movingView,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getTopMargin(target), bottomLimit, snapDuration);
            bottomMarginAnim.setEndListener(() -> onMoveDownFinished(callback));
            bottomMarginAnim.start();
        } else if (finishAction == FinishAction.MOVE_UP) {
            notifyMoveUp(callback);
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            notifyMoveDown(callback);
        }
    }

    private void notifyMoveUp(DragCallback callback) {
        if (callback != null) callback.onMoveUp();
    }

    private void notifyMoveDown(DragCallback callback) {
        if (callback != null) callback.onMoveDown();
    }

    private void onMoveUpFinished(DragCallback callback) {
        notifyMoveUp(callback);
    }

    private void onMoveDownFinished(DragCallback callback) {
        notifyMoveDown(callback);
    }

    private void notifyDragStart(DragCallback callback) {
        // Without a callback, dragStarted never becomes true, so every release with a null
        // callback ends as UNKNOWN.
        if (!dragStarted && callback != null) {
            dragStarted = true;
            callback.onDragStart();
        }
    }

    /**
     * Both limits are read once here, so later screen or resource changes do not affect an
     * existing handler.
     */
    public DragTouchHandler2(Context context) {
        this.context = context;
        topLimit = computeTopLimit();
        bottomLimit = computeBottomLimit();
    }


    /**
     * Bundles the views and the current touch event for one call. handleTouch needs event to be
     * set, while animateShow and animateHide ignore it.
     */
    public static class DragTarget {
        public View backgroundView;
        public View contentView;
        public View dragHandle;
        public View movingView;
        /**
         * animateShow animates the moving view's top margin from collapsedMargin to
         * expandedMargin.
         */
        public int collapsedMargin;
        public int expandedMargin;
        public PropertyAnimator.EndListener endListener;
        /**
         * Package-private, so code outside this package can set it only through the constructor.
         */
        MotionEvent event;

        public DragTarget(
                @NonNull View bg,
                @NonNull View movingView,
                @NonNull View contentView,
                @NonNull View dragHandle,
                int collapsedMargin,
                int expandedMargin,
                MotionEvent event,
                @Nullable PropertyAnimator.EndListener listener) {
            this.backgroundView = bg;
            this.movingView = movingView;
            this.contentView = contentView;
            this.dragHandle = dragHandle;
            this.collapsedMargin = collapsedMargin;
            this.expandedMargin = expandedMargin;
            this.event = event;
            this.endListener = listener;
        }
    }
}
