/*
 * Turns a vertical drag on a panel into height changes between a collapsed and an expanded height,
 * fading the panel and an overlay along with it. On release it settles the panel at whichever
 * height is nearer and tells an OrderActionsListener. Each handleTouch call gets a TouchParams
 * with the event and views: a down event records the finger's raw Y, and each move picks a
 * direction against it, resizes the panel by the difference and stores the new Y. startY,
 * moveDirection, dragStarted and finishAction carry state between calls, so one gesture's events
 * must reach the same instance in order.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ui.jaldato.OrderActionsListener;

public class DraggableTouchHelper {

    /**
     * Raw screen Y of the last handled event, or -1 between gestures.
     */
    protected int startY = -1;
    /**
     * Keeps the previous move's value when the finger has not moved, and is not reset on release.
     */
    protected BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;
    protected boolean dragStarted;
    protected boolean isSnapping;
    protected boolean isLocked;
    protected BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;

    protected OrderActionsListener listener;
    /**
     * Alpha the overlay fades to when the panel collapses; 0 until setProgress is called.
     */
    private float progress = 0.0f;

    public static class TouchParams {
        public final MotionEvent event;
        public final int topY;
        public final int collapsedHeight;
        public final int expandedHeight;
        public final View panel;
        public final View container;
        public final View overlay;
        public final DragPosition position;
        public final int topPosition;

        public TouchParams(MotionEvent event,
                           int topY,
                           int collapsedHeight,
                           int expandedHeight,
                           View panel,
                           View container,
                           View overlay,
                           DragPosition position) {
            this.event = event;
            this.topY = topY;
            // With TOP_POSITION this is the top Y plus the expanded height, e.g. 100 + 800 = 900;
            // otherwise it is the container's current top.
            topPosition = position == DragPosition.TOP_POSITION ? topY + expandedHeight : container.getTop();
            this.collapsedHeight = collapsedHeight;
            this.expandedHeight = expandedHeight;
            this.panel = panel;
            this.container = container;
            this.overlay = overlay;
            this.position = position;
        }
    }

    public enum DragPosition {
        TOP_POSITION,
        BOTTOM_POSITION,
        NONE
    }

    /**
     * expandedHeight must be positive because setAlphas divides by it.
     */
    private boolean isValidEvent(TouchParams params) {
        return params != null && params.event != null
                && params.expandedHeight > 0
                && params.panel != null && params.container != null && params.overlay != null;
    }

    private void chooseFinishAction(TouchParams params) {
        // The midpoint is the height halfway between the two heights, for example
        // 200 + (800 - 200) / 2 = 500; a panel under 500 snaps up.
        int middle = params.collapsedHeight + (params.expandedHeight - params.collapsedHeight) / 2;
        finishAction = params.panel.getHeight() < middle ? BaseDragAnimator.FinishAction.MOVE_UP : BaseDragAnimator.FinishAction.MOVE_DOWN;
    }

    /**
     * A raw Y above the last one on screen (smaller value) means the finger moved up; an equal Y
     * returns without changing the direction.
     */
    protected void updateDirection(MotionEvent event) {
        int y = (int) event.getRawY();
        if (y > startY) moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        else if (y < startY) moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
        else return;
    }

    /**
     * deltaY is positive when the finger moved down, which grows the panel. The bound is checked
     * against the height before the step, so a step can pass it: 790 + 20 gives 810. The next step
     * in that direction pins the height at the bound and sets a fixed alpha.
     */
    private void applyDragStep(TouchParams params, int deltaY) {
        int currentHeight = params.panel.getHeight();
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            if (currentHeight < params.expandedHeight) {
                adjustHeight(params, deltaY);
                setAlphas(params, -1f);
            } else {
                setClampedHeight(params.panel, params.expandedHeight);
                setAlphas(params, 1f);
            }
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
            if (currentHeight > params.collapsedHeight) {
                adjustHeight(params, deltaY);
                setAlphas(params, -1f);
            } else {
                setClampedHeight(params.panel, params.collapsedHeight);
                setAlphas(params, 0f);
            }
        }
    }

    /**
     * Animates the remaining distance over 150 ms and notifies the listener when the height
     * animation ends. If the panel is already at or past the chosen height, it notifies at once.
     * MOVE_DOWN ends in onOrderUpdated and MOVE_UP ends in onOrderCancelled.
     */
    private void animateFinish(TouchParams param) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && param.panel.getHeight() < param.expandedHeight) {
            PropertyAnimator anim = ViewAnimationUtils.createAnimator(
                    param.panel,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    param.panel.getHeight(),
                    param.expandedHeight,
                    150
            );
            anim.setEndListener(() -> notifyExpandEnd());
            anim.start();
            param.panel.animate().alpha(1f).setDuration(150).start();
            param.overlay.animate().alpha(1f).setDuration(150).start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && param.panel.getHeight() > param.collapsedHeight) {
            PropertyAnimator anim = ViewAnimationUtils.createAnimator(
                    param.panel,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    param.panel.getHeight(),
                    param.collapsedHeight,
                    150
            );
            anim.setEndListener(() -> notifyCollapseEnd());
            anim.start();
            param.panel.animate().alpha(0f).setDuration(150).start();
            // The overlay settles at the setProgress level rather than going fully transparent.
            param.overlay.animate().alpha(progress).setDuration(150).start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            if (listener != null) {
                listener.onOrderCancelled();
            }
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            if (listener != null) {
                listener.onOrderUpdated();
            }
        }
    }

    private void notifyExpandEnd() {
        if (listener != null) {
            listener.onOrderUpdated();
        }
    }

    private void notifyCollapseEnd() {
        if (listener != null) {
            listener.onOrderCancelled();
        }
    }

    public void handleTouch(TouchParams params) {
        if (!isValidEvent(params)) {
            return;
        }

        switch (params.event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = (int) params.event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateDirection(params.event);
                // Only the first move of a gesture notifies onOrderTimeChanged.
                startDrag();
                // The delta is measured against the previous event: 520 - 500 = 20 grows a panel
                // moving down by 20 px.
                applyDragStep(params, (int) params.event.getRawY() - startY);
                startY = (int) params.event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release settles by panel height alone, not by the last direction.
                chooseFinishAction(params);
                animateFinish(params);
                dragStarted = false;
                startY = -1;
                break;
        }
    }

    /**
     * Its body runs once per gesture, until handleTouch clears dragStarted on release.
     */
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

    private void setClampedHeight(View panel, int targetHeight) {
        int clamped = Math.max(0, targetHeight);
        ViewAnimationUtils.setViewHeight(panel, clamped);
    }

    /**
     * Works from the layout-params height rather than the drawn height, adds deltaY, floors the
     * result at 0 and requests a layout so the change shows.
     */
    private void adjustHeight(TouchParams params, int deltaY) {
        ViewGroup.LayoutParams params2 = params.panel.getLayoutParams();
        int newHeight = Math.max(params2.height + deltaY, 0);
        params2.height = newHeight;
        params.panel.setLayoutParams(params2);
        params.panel.requestLayout();
    }

    // A negative alpha means: derive it from the panel's share of the expanded height
    private void setAlphas(TouchParams params, float alpha) {
        if (alpha >= 0f) {
            params.panel.setAlpha(alpha);
            params.overlay.setAlpha(alpha);
        } else if (params.panel.getHeight() > 0) {
            // Example: a 400 px panel with an 800 px expanded height gives 0.5; the value is not
            // capped above 1.
            float panelAlpha = (float) params.panel.getHeight() / params.expandedHeight;
            params.panel.setAlpha(Math.max(panelAlpha, 0f));
            params.overlay.setAlpha(Math.max(panelAlpha, 0f));
        } else {
            params.panel.setAlpha(0);
            params.overlay.setAlpha(0);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setListener(OrderActionsListener listener) {
        this.listener = listener;
    }
}
