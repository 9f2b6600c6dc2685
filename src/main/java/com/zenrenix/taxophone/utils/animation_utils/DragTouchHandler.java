/*
 * Lets the user drag a card vertically by changing its top margin while a mask view's alpha
 * follows the card, then snaps the card on release. onTouchEvent is the only entry point and must
 * see the whole gesture: ACTION_DOWN records startY and starts velocity tracking, each ACTION_MOVE
 * updates velocityY, the direction and the margin, and ACTION_UP or ACTION_CANCEL picks a finish
 * action and animates. The snap targets are the invoice_request_top_margin dimension at the top
 * and the screen height at the bottom. The DragCallback hears the outcome either when the snap
 * animation ends or at once. startY, moveDirection, velocityY and isDragStarted hold the state of
 * one gesture and are cleared by resetDragState.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public class DragTouchHandler {
    /**
     * Receives gesture outcomes: onDragStart on the first move of a gesture, and onMoveUp or
     * onMoveDown when the card settles at the top or leaves through the bottom. Every call site
     * skips a null callback.
     */
    public interface DragCallback {
        void onDragStart();
        void onMoveUp();
        void onMoveDown();
    }

    private final DragCallback callback;

    private VelocityTracker velocityTracker;
    private float velocityY;
    /**
     * Raw screen Y of the last processed touch; -1 means no gesture is active, and then moves and
     * releases are ignored.
     */
    private int startY = -1;

    private BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;
    private BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
    private boolean isDragStarted;

    /**
     * Multiplier on the resting top margin: a slow release with the card's top below that many
     * resting margins sends it down.
     */
    private final float moveThreshold = 1.45f;
    /**
     * Fling speed in pixels per second, the unit produced by computeCurrentVelocity(1000), above
     * which speed alone decides the finish action.
     */
    private final float velocityThreshold = 4000f;
    private final int animationDuration = 200;

    public DragTouchHandler(DragCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs right after decideFinishAction. The first two branches animate the top margin over
     * animationDuration to the resting value or to the screen height, fade the mask in or out
     * alongside, and call the callback from the animator's end listener. The last two branches
     * call the callback at once when the position check finds no move is needed.
     */
    private void finishDrag(View view, View maskView) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && !isAtTop(view)) {
            int topMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
            PropertyAnimator animator = ViewAnimationUtils.createAnimator(
                    view,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getViewTopMargin(view),
                    topMargin,
                    animationDuration);
            animator.setEndListener(() -> onMoveUpAnimationEnd());
            animator.start();

            maskView.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && !isAtBottom(maskView)) {
            PropertyAnimator animator = ViewAnimationUtils.createAnimator(
                    view,
                    ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getViewTopMargin(view),
                    DisplayUtils.getScreenHeight(),
                    animationDuration);
            animator.setEndListener(() -> onMoveDownAnimationEnd());
            animator.start();

            maskView.animate()
                    .alpha(0)
                    .setDuration(animationDuration)
                    .start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            if (callback != null) {
                callback.onMoveUp();
            }
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            if (callback != null) {
                callback.onMoveDown();
            }
        }
    }

    // ================= UTILS =================

    private void notifyMoveDown() {
        if (callback != null) {
            callback.onMoveDown();
        }
    }

    /**
     * An event at the same Y leaves the last direction unchanged.
     */
    protected void updateMoveDirection(MotionEvent touchEvent) {
        int currentY = (int) touchEvent.getRawY();
        if (currentY > startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        } else if (currentY < startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
        }
    }

    /**
     * Adds the Y change since startY to the top margin. dragViewBy then moves startY to the
     * current Y, so each event applies only its own step; for example, startY 600 and raw Y 630
     * push the margin down by 30.
     */
    private void moveViewByTouch(View view, MotionEvent touchEvent) {
        int deltaY = (int) touchEvent.getRawY() - startY;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin += deltaY;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    private int getViewTopMargin(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return params.topMargin;
    }

    private boolean isAtTop(View view) {
        int topMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
        int currentTop = getViewTopMargin(view);
        return currentTop <= topMargin;
    }

    private boolean isAtBottom(View view) {
        int screenHeight = DisplayUtils.getScreenHeight();
        int currentTop = getViewTopMargin(view);

        return currentTop >= screenHeight;
    }

    /**
     * Reuses a live tracker after clearing its old samples, or takes one from the pool.
     * recycleVelocityTracker nulls the field so the next gesture gets a fresh one.
     */
    private void startVelocityTracking() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Once the card has reached an edge in the drag direction, the gesture ends early: the
     * callback fires, and with startY back at -1 later moves and the release are ignored until the
     * next ACTION_DOWN.
     */
    private void handleMove(View draggedView, View maskView, MotionEvent touchEvent) {
        if (startY == -1) {
            return;
        }

        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && isAtTop(draggedView)) {
            notifyMoveUp();

            recycleVelocityTracker();
            resetDragState();
            return;
        }
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && isAtBottom(draggedView)) {
            notifyMoveDown();

            recycleVelocityTracker();
            resetDragState();
            return;
        }

        dragViewBy(draggedView, maskView, touchEvent);
    }

    private void notifyDragStart(DragCallback callback) {
        if (!isDragStarted) {
            isDragStarted = true;
            if (callback != null) {
                callback.onDragStart();
            }
        }
    }

    private void notifyMoveUp() {
        if (callback != null) {
            callback.onMoveUp();
        }
    }

    private void dragViewBy(View view, View maskView, MotionEvent touchEvent) {
        moveViewByTouch(view, touchEvent);
        updateDragAlpha(view, maskView);
        startY = (int) touchEvent.getRawY();
    }

    /**
     * Example: screen height 2000 and resting margin 200 give a range of 1800. A card top of 900
     * gives 1 - 0.5 = 0.5, boosted to 0.625. The mask stays fully opaque while the top is at or
     * above 360 and fades as the card goes lower.
     */
    private void updateDragAlpha(View draggedView, View maskView) {
        // Получаем минимальный отступ (invoice_request_top_margin)
        int topMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);

        // Вычисляем максимальное расстояние, на которое можно сдвинуть карточку (от min до max отступа)
        int maxOffset = DisplayUtils.getScreenHeight() - topMargin;

        // Текущее смещение карточки (текущий отступ сверху)
        int currentOffset = draggedView.getTop();

        // Вычисляем коэффициент сдвига (0.0 - 1.0), насколько далеко карточка смещена от min до max
        float alphaFactor = 1.0f - (float) currentOffset / maxOffset;

        // Применяем коэффициент с учётом усиления (1.25f) и ограничением [0.0, 1.0]
        float finalAlpha = Math.min(1.0f, Math.max(0.0f, alphaFactor * 1.25f));

        // Устанавливаем итоговую прозрачность
        maskView.setAlpha(finalAlpha);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void resetDragState() {
        startY = -1;
        isDragStarted = false;
        moveDirection = BaseDragAnimator.MoveDirection.NONE;
        velocityY = 0;
    }

    /**
     * Speed decides first, and only when it matches moveDirection; position decides otherwise.
     * Example with a 200 px resting margin: a downward fling of 4500 px/s gives MOVE_DOWN wherever
     * the card is. A slow release with the top at 300 is past 200 * 1.45 = 290 and also gives
     * MOVE_DOWN, while a top of 280 gives MOVE_UP.
     */
    private void decideFinishAction(View view) {
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && velocityY >= velocityThreshold) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && velocityY <= -velocityThreshold) {
            // Upward velocity is negative
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        } else if (view.getTop() > TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin) * moveThreshold) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        } else {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        }
    }

    public void onTouchEvent(View draggedView, View darkCoverView, MotionEvent event) {
        if (draggedView == null || darkCoverView == null || event == null) {
            return; // Прерываем выполнение, если хотя бы одно значение == null
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startVelocityTracking();
            velocityTracker.addMovement(event);
            startY = (int) event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                int pointerId = event.getPointerId(event.getActionIndex());
                velocityTracker.addMovement(event);
                // velocityY comes out in pixels per second, the unit velocityThreshold uses.
                velocityTracker.computeCurrentVelocity(1000);
                velocityY = velocityTracker.getYVelocity(pointerId);
            }

            notifyDragStart(callback);
            updateMoveDirection(event);
            handleMove(draggedView, darkCoverView, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The tracker can be released before deciding, because velocityY already holds the
            // speed from the last move.
            recycleVelocityTracker();
            // startY is already -1 when handleMove ended the drag at an edge, so no second snap or
            // callback runs.
            if (startY != -1) {
                decideFinishAction(draggedView);
                finishDrag(draggedView, darkCoverView);
            }
            resetDragState();
        }
    }


    /**
     * Runs from the snap animators' end listeners, so the callback fires only after the card has
     * arrived.
     */
    private void onMoveUpAnimationEnd() {
        if (callback != null) {
            callback.onMoveUp();
        }
    }

    private void onMoveDownAnimationEnd() {
        if (callback != null) {
            callback.onMoveDown();
        }
    }

}
