/*
 * Drags a switch thumb sideways inside its track by rewriting the thumb's start margin.
 * onTouchEvent records the raw X on ACTION_DOWN. On each ACTION_MOVE it updates the direction, may
 * report a finish when the thumb sits at a limit, and shifts the margin by the X delta, clamped
 * between endPadding and the track width minus the thumb width minus endPadding. On ACTION_UP or
 * ACTION_CANCEL it animates toward the last movement's side and resets the gesture state. The snap
 * methods jump without animation, while the animate methods run a 150 ms PropertyAnimator on the
 * left margin.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;

public class TaxophoneSwitchAnimator {
    @Keep
    protected enum MoveDirection {MOVE_TO_START, MOVE_TO_END, NONE}

    @Keep
    protected enum FinishAction {MOVE_TO_CHECKED, MOVE_TO_UNCHECKED, UNKNOWN}

    private final View thumbView;
    private final View trackView;
    /**
     * Set on ACTION_DOWN, then rewritten by each limit check. It turns false when the thumb sits
     * at the limit it is moving toward, and true again when a move finds room toward the other
     * side. A move that leaves it false applies no offset.
     */
    private boolean isDragging;
    /**
     * Makes onStartDrag fire once per gesture; it is reset on ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragStarted;

    private final int endPadding;
    private final int animDuration = 150;

    private MoveDirection moveDirection = MoveDirection.NONE;
    private FinishAction finishAction = FinishAction.UNKNOWN;

    private int lastRawX = -1;

    /**
     * Equal X keeps the previous direction, so a move with no horizontal change does not reset it
     * to NONE.
     */
    protected void updateDirection(MotionEvent e) {
        final int currentX = (int) e.getRawX();
        if (currentX > lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_END;
        } else if (currentX < lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_START;
        }
    }

    public TaxophoneSwitchAnimator(View trackView, View thumbView, int endPadding) {
        this.trackView = trackView;
        this.thumbView = thumbView;
        this.endPadding = endPadding;
    }

    public void onTouchEvent(MotionEvent motionEvent, TaxophoneSwitchView.DragFinishListener listener) {
        if (!hasViews()) {
            return;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = (int) motionEvent.getRawX();
            isDragging = true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            updateDirection(motionEvent);
            // Runs before the offset is applied, so it checks the margin left by the previous
            // move.
            notifyDragFinish(listener);

            // Measured before lastRawX is replaced below, so it is the shift since the previous
            // event.
            final int diffX = (int) motionEvent.getRawX() - lastRawX;
            if (isDragging) {
                if (!dragStarted) {
                    dragStarted = true;
                    listener.onStartDrag();
                }

                applyDragOffset(diffX, listener);
            }

            lastRawX = (int) motionEvent.getRawX();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Animates toward the side of the last move and calls the matching listener method
            // when done. With direction NONE nothing happens.
            finishDrag(listener);
            lastRawX = -1;
            dragStarted = false;
            moveDirection = MoveDirection.NONE;
        }
    }

    private boolean hasViews() {
        return thumbView != null && trackView != null;
    }

    private void notifyDragFinish(TaxophoneSwitchView.DragFinishListener listener) {
        // The copy is taken first because the limit checks overwrite isDragging. Example with
        // track 200, thumb 60 and endPadding 4: the right limit is 136. Moving right with the
        // margin at 136, checkReachedEnd returns false, isDragging becomes false,
        // onFinishToChecked fires, and that move applies no offset.
        final boolean wasDragging = isDragging;
        if (moveDirection == MoveDirection.MOVE_TO_START && !checkReachedStart() && wasDragging) {
            listener.onFinishToUnchecked();
        } else if (moveDirection == MoveDirection.MOVE_TO_END && !checkReachedEnd() && wasDragging) {
            listener.onFinishToChecked();
        }
    }

    private void finishDrag(TaxophoneSwitchView.DragFinishListener listener) {
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            animateToChecked(listener::onFinishToChecked);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            animateToUnchecked(listener::onFinishToUnchecked);
        }
    }

    /**
     * Clamps only on the side being moved toward. Margin 130 plus 10 with a right limit of 136
     * gives 136, and margin 8 minus 10 with endPadding 4 gives 4. With direction NONE the sum is
     * returned unclamped.
     */
    private int clampMargin(int currentMargin, int delta) {
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            return Math.min(trackView.getWidth() - thumbView.getWidth() - endPadding, currentMargin + delta);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            return Math.max(endPadding, currentMargin + delta);
        }
        return currentMargin + delta;
    }

    /**
     * Returns true while the margin is still short of the right limit, and stores the same result
     * in isDragging. Other directions return false and leave isDragging untouched.
     */
    private boolean checkReachedEnd() {
        boolean reached = false;
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            final int endX = trackView.getWidth() - thumbView.getWidth() - endPadding;
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (params != null) {
                reached = params.getMarginStart() < endX;
                isDragging = reached;
            }
        }
        return reached;
    }

    /**
     * Returns true while the margin is still above endPadding, and stores the result in isDragging
     * as well.
     */
    private boolean checkReachedStart() {
        boolean reached = false;
        if (moveDirection == MoveDirection.MOVE_TO_START) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (params != null) {
                reached = params.getMarginStart() > endPadding;
                isDragging = reached;
            }
        }
        return reached;
    }

    private void applyDragOffset(int diff, TaxophoneSwitchView.DragFinishListener listener) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (params != null) {
            final int start = params.getMarginStart();
            params.setMarginStart(clampMargin(start, diff));
            thumbView.setLayoutParams(params);
        }
    }

    /**
     * Moves the thumb only if it is left of the right limit. The callback runs whether or not the
     * thumb moved, but not when either view is missing.
     */
    public void snapToEnd(PropertyAnimator.EndListener callback) {
        if (!hasViews()) {
            return;
        }

        final int endPosition = trackView.getWidth() - thumbView.getWidth() - endPadding;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (params != null && params.getMarginStart() < endPosition) {
            params.setMarginStart(endPosition);
            thumbView.setLayoutParams(params);
            thumbView.getParent().requestLayout();
        }
        if (callback != null) {
            callback.onEnd();
        }
    }

    public void snapToStart(PropertyAnimator.EndListener callback) {
        if (!hasViews()) {
            return;
        }

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (params != null && params.getMarginStart() > endPadding) {
            params.setMarginStart(endPadding);
            thumbView.setLayoutParams(params);
            thumbView.getParent().requestLayout();
        }
        if (callback != null) {
            callback.onEnd();
        }
    }

    public void animateToChecked(PropertyAnimator.EndListener callback) {
        if (!hasViews()) {
            return;
        }

        // Animates from the current margin to the right limit. The animation is skipped only when
        // that limit equals endPadding, that is, when the track is exactly the thumb width plus
        // twice endPadding.
        final int startOffset = trackView.getWidth() - thumbView.getWidth() - endPadding;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        int fromOffset = endPadding;
        if (params != null) {
            fromOffset = params.getMarginStart();
        }
        if (endPadding != startOffset) {
            PropertyAnimator animator = new PropertyAnimator(thumbView,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT,
                    fromOffset,
                    startOffset,
                    animDuration);
            animator.setEndListener(callback);
            animator.start();
        } else if (callback != null) {
            callback.onEnd();
        }
    }

    public void animateToUnchecked(PropertyAnimator.EndListener callback) {
        if (!hasViews()) {
            return;
        }

        final int endOffset = trackView.getWidth() - thumbView.getWidth() - endPadding;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        // Without layout params the start is taken as the right limit. The animation is skipped
        // only when the thumb already sits at endPadding.
        int fromOffset = endOffset;
        if (params != null) {
            fromOffset = params.getMarginStart();
        }
        if (endPadding != fromOffset) {
            PropertyAnimator animator = new PropertyAnimator(thumbView,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT,
                    fromOffset,
                    endPadding,
                    animDuration);
            animator.setEndListener(callback);
            animator.start();
        } else if (callback != null) {
            callback.onEnd();
        }
    }
}
