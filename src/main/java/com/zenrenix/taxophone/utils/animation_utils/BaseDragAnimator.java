/*
 * Base for vertical drag animators. It keeps a bound child view, the last raw Y of the touch, the
 * current move direction and finish action, and turns a drag offset into a progress value scaled
 * by that direction. The header offset is computed once in the constructor from the status bar
 * height plus the small header dimension, so the context and the application instance must be
 * ready when a subclass is created.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import app.util3.DisplayUtils;

public abstract class BaseDragAnimator {
    public enum DragPosition {TOP_POSITION, MAIN_POSITION, PRE_POSITION, BOTTOM_POSITION, NONE}

    @Keep
    public enum State {COLLAPSE, PRE_SCREEN, MAIN_SCREEN, EXPANDED, NONE}

    @Keep
    protected enum MoveDirection {MOVE_UP, MOVE_DOWN, NONE}

    @Keep
    protected enum FinishAction {MOVE_UP, MOVE_DOWN, UNKNOWN}

    protected final Context context;
    protected View childView;

    protected boolean dragActive;
    protected final boolean dragEnabled = false;

    protected final int minDragDistance = 10;
    protected final int expandDuration = 300;
    protected final int collapseDuration = 250;
    protected final int halfDuration = 200;
    protected final int shortDuration = 100;
    protected final int zeroOffset = 0;

    protected final int headerOffset;
    protected int lastY = -1;
    protected int pendingOffset;
    protected MoveDirection moveDirection;
    protected FinishAction finishAction;
    protected boolean animating;

    public BaseDragAnimator(Context context) {
        this.moveDirection = MoveDirection.NONE;
        this.finishAction = FinishAction.UNKNOWN;
        this.context = context;
        this.headerOffset = computeHeaderOffset();
    }

    /**
     * Equal Y leaves the previous direction in place. lastY is not updated here, so the caller
     * must store it after each event.
     */
    protected void updateMoveDirection(MotionEvent e) {
        final int currentY = (int) e.getRawY();
        if (currentY > lastY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentY < lastY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    /**
     * Only the first child is bound; a null or empty container keeps any earlier childView.
     */
    public void bindChildView(ViewGroup container) {
        if (container != null && container.getChildCount() > 0) {
            childView = container.getChildAt(0);
        }
    }

    /**
     * Up moves are scaled by 0.45 and down moves are divided by 0.85, both clamped to 0..1. Offset
     * 1.5 upward gives 0.675, and offset 0.5 downward gives about 0.59. With no direction the
     * offset comes back unscaled and unclamped.
     */
    protected float computeProgress(float offset) {
        if (moveDirection == MoveDirection.MOVE_UP) {
            return Math.min(Math.max(offset * 0.45f, 0f), 1f);
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            return Math.min(Math.max(offset / 0.85f, 0f), 1f);
        }
        return offset;
    }

    /**
     * Runs from the base constructor, before any subclass fields are initialized, so an override
     * must not rely on them.
     */
    protected int computeHeaderOffset() {
        return DisplayUtils.getStatusBarHeight(context) +
                (int) TaxophoneApplication.instance().getResources()
                        .getDimension(R.dimen.header_view_height_small);
    }

    public View getChildView() {
        return childView;
    }
}
