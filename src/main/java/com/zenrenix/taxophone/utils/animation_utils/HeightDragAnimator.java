/*
 * Drives a drag that resizes heightView instead of moving it: finger moves change its layout
 * height, alphaView and childView fade with the draggable view's top, and on release the height
 * snaps to full or to zero. It uses the inherited fields pendingOffset, headerOffset, lastY,
 * dragActive, moveDirection and finishAction, and onTouchEvent sets them in order. ACTION_DOWN
 * computes pendingOffset and lastY, ACTION_MOVE resizes, and ACTION_UP or ACTION_CANCEL computes
 * the finish action, snaps and clears the gesture state. The OrderActionsListener hears
 * onOrderTimeChanged on the first move, onOrderCancelled when the height ends full and
 * onOrderUpdated when it ends at zero.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.utils.animation_utils.DragViewHolder;
import app.ui.jaldato.OrderActionsListener;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public class HeightDragAnimator extends BaseDragAnimator {
    private final Resources resources;
    private final int smallMargin;

    /**
     * 0 means not yet measured. getAvailableHeight fills it on first use, and resetCachedHeight
     * clears it so a later gesture measures again.
     */
    private int cachedMidHeight; // Кэшированное значение высоты mid-контейнера

    public HeightDragAnimator(Context context) {
        super(context);
        resources = TaxophoneApplication.instance().getResources();
        smallMargin = (int) resources.getDimension(R.dimen.small_margin);
    }

    // ================= PUBLIC API =================

    public void resetCachedHeight() {
        cachedMidHeight = 0;
    }

    // ================= ACTIONS =================

    protected void computeFinishAction(View draggableView) {
        int draggableTop = draggableView.getTop();
        int maxScrollY = pendingOffset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = (draggableTop < maxScrollY * 0.35) ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = (draggableTop > maxScrollY * 0.85) ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void hideView(View view) {
        if (view != null) {
            ViewAnimationUtils.hideHeight(view);
        }
    }

    public void expandView(View view) {
        if (view != null) {
            ViewAnimationUtils.setViewHeight(view, pendingOffset - headerOffset);
        }
    }

    // ================= MAIN TOUCH HANDLER =================

    public void onTouchEvent(DragViewHolder holder, OrderActionsListener listener) {
        if (!isHolderReady(holder)) {
            return;
        }

        switch (holder.touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // pendingOffset is recomputed for every gesture from the current measured sizes.
                pendingOffset = getAvailableHeight(holder);
                lastY = (int) holder.touchEvent.getRawY();
                dragActive = false;
                break;

            case MotionEvent.ACTION_MOVE:
                notifyDragStarted(listener);
                updateMoveDirection(holder.touchEvent);
                handleDragMove(holder, listener);
                break;

            // A cancelled gesture also snaps, so the height is never left half-dragged.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                computeFinishAction(holder.draggableView);
                finishDrag(holder, listener);
                lastY = -1;
                dragActive = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    // ================= UTILS =================

    private int getAvailableHeight(DragViewHolder holder) {
        if (cachedMidHeight == 0) {
            cachedMidHeight = holder.draggableView.getMeasuredHeight();
        }
        return holder.container.getMeasuredHeight() - cachedMidHeight - holder.footerView.getMeasuredHeight();
    }

    private boolean isHolderReady(DragViewHolder holder) {
        return holder != null &&
                holder.touchEvent != null &&
                holder.container != null &&
                holder.draggableView != null &&
                holder.headerView != null &&
                holder.heightView != null &&
                holder.footerView != null;
    }

    public int getSmallMargin() {
        return smallMargin;
    }

    private void notifyDragStarted(OrderActionsListener listener) {
        if (!dragActive) {
            dragActive = true;
            if (listener != null) {
                listener.onOrderTimeChanged();
            }
        }
    }

    /**
     * lastY is -1 after a release, so moves that arrive without a fresh ACTION_DOWN are dropped.
     * Crossing either edge reports the outcome straight away instead of resizing.
     */
    private void handleDragMove(DragViewHolder holder, OrderActionsListener listener) {
        if (lastY == -1) {
            return;
        }

        if (isMovingUpPastThreshold(holder)) {
            notifyFinishedUp(listener);
        } else if (isMovingDownPastThreshold(holder)) {
            notifyFinishedDown(listener);
        } else {
            onDragMove(holder);
        }
    }

    private void onDragMove(DragViewHolder holder) {
        updateHeight(holder);
        updateAlphas(holder);
        lastY = (int) holder.touchEvent.getRawY();
    }

    /**
     * deltaY is positive when the finger goes up, so the view grows: lastY 500 and raw Y 480 turn
     * a 300 px height into 320. The base is the larger of the measured and laid-out heights, and
     * the result never drops below 0.
     */
    private void updateHeight(DragViewHolder holder) {
        int deltaY = lastY - (int) holder.touchEvent.getRawY();
        int newHeight = Math.max(Math.max(holder.heightView.getMeasuredHeight(), holder.heightView.getHeight()) + deltaY, 0);

        ViewGroup.LayoutParams params = holder.heightView.getLayoutParams();
        params.height = newHeight;
        holder.heightView.setLayoutParams(params);
        holder.heightView.requestLayout();
    }

    /**
     * Alpha is headerOffset divided by the draggable view's top, clamped to [0, 1]. For example, a
     * header offset of 100 and a top of 400 give 0.25. childView follows only while dragging down.
     */
    private void updateAlphas(DragViewHolder holder) {
        float alpha = Math.min(Math.max((float) headerOffset / holder.draggableView.getTop(), 0f), 1f);

        if (holder.alphaView != null) {
            if (holder.alphaView.getVisibility() != View.VISIBLE) {
                holder.alphaView.setVisibility(View.VISIBLE);
            }
            holder.alphaView.setAlpha(alpha);
        }

        if (childView != null && moveDirection == MoveDirection.MOVE_DOWN) {
            childView.setAlpha(alpha);
        }
    }

    /**
     * MOVE_UP animates the height to pendingOffset - headerOffset over 100 ms and then reports
     * onOrderCancelled, or reports at once if the height is already there. MOVE_DOWN animates to 0
     * and then reports onOrderUpdated, or hides the view and reports at once when the height is at
     * most the small margin. Nothing happens for UNKNOWN or when the matching edge check is true.
     */
    private void finishDrag(DragViewHolder holder, OrderActionsListener listener) {
        if (finishAction == FinishAction.MOVE_UP && !isMovingUpPastThreshold(holder)) {
            int targetHeight = pendingOffset - headerOffset;
            int currentHeight = holder.heightView.getHeight();

            if (currentHeight >= targetHeight) {
                notifyFinishedUp(listener);
                return;
            }

            PropertyAnimator animator = new PropertyAnimator(holder.heightView, ViewAnimationUtils.AnimatedProperty.HEIGHT, currentHeight, targetHeight, 100);
            animator.setEndListener(() -> runFinishedUpCallback(listener));
            animator.start();

        } else if (finishAction == FinishAction.MOVE_DOWN && !isMovingDownPastThreshold(holder)) {
            int currentHeight = holder.heightView.getHeight();

            if (currentHeight <= getSmallMargin()) {
                hideView(holder.heightView);
                notifyFinishedDown(listener);
                return;
            }

            PropertyAnimator animator = new PropertyAnimator(holder.heightView, ViewAnimationUtils.AnimatedProperty.HEIGHT, currentHeight, 0, 100);
            animator.setEndListener(() -> runFinishedDownCallback(listener));
            animator.start();
        }
    }

    /**
     * Compares the draggable view's top plus this event's step with pendingOffset. Example:
     * pendingOffset 800, top 820, lastY 500 and raw Y 510 give a step of -10 and 810 >= 800, so it
     * is true while moving down.
     */
    public boolean isMovingDownPastThreshold(DragViewHolder holder) {
        int deltaY = lastY - (int) holder.touchEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && pendingOffset <= holder.draggableView.getTop() + deltaY;
    }

    /**
     * True while moving up when the top minus this event's step is at or below headerOffset; for
     * example, a header offset of 100, a top of 120 and a 25 px upward step give 95.
     */
    public boolean isMovingUpPastThreshold(DragViewHolder holder) {
        int deltaY = lastY - (int) holder.touchEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && headerOffset >= holder.draggableView.getTop() - deltaY;
    }

    private static void runFinishedUpCallback(OrderActionsListener listener) {
        if (listener != null) {
            listener.onOrderCancelled();
        }
    }

    private static void runFinishedDownCallback(OrderActionsListener listener) {
        if (listener != null) {
            listener.onOrderUpdated();
        }
    }

    private void notifyFinishedUp(OrderActionsListener listener) {
        if (listener != null) {
            listener.onOrderCancelled();
        }
    }

    private void notifyFinishedDown(OrderActionsListener listener) {
        if (listener != null) {
            listener.onOrderUpdated();
        }
    }
}
