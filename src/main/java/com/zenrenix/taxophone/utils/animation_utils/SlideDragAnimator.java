/*
 * Sizes and animates an order card's panel, header and footer, for fixed states and for a vertical
 * drag, and reports drag results to an OrderActionsListener. collapse, hideContent, dismiss and
 * showPanel set the panel height at once and call the end listener right away. revealContent,
 * showContent, slideOutUp and slideInDown start several 200 ms animations together and attach the
 * end listener to one of them. In onTouch, a down event computes pendingOffset and records lastY,
 * moves resize the panel and fade footer and shadow, and a release picks a finish from the panel's
 * top. Drag state lives in inherited fields, so one gesture's events must reach one instance in
 * order.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import orderview.OrderItemHolder;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import app.log.AppLogger;
import app.ui.jaldato.OrderActionsListener;
import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public class SlideDragAnimator extends BaseDragAnimator {

    private final Resources resources;
    protected final boolean isExpanded = false;
    private PanelPosition position = PanelPosition.NONE;

    public SlideDragAnimator(Context context) {
        super(context);
        // Resources come from the application object, not from the passed context.
        resources = TaxophoneApplication.getApplication().getResources();
    }

    /**
     * Sets the panel height straight to endOffset - startOffset, e.g. 600 - 200 = 400, hides the
     * footer and calls the end listener synchronously. If a required view is missing, it returns
     * without calling the listener.
     */
    public void collapse(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        if (!isValid(holder)) return;

        final int heightDifference = holder.endOffset - holder.startOffset;

        ViewAnimationUtils.setViewHeight(holder.panel, heightDifference);
        holder.footerView.setVisibility(View.GONE);
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    /**
     * Over 200 ms it fades the content in while shrinking it from the corner-radius dimension to
     * 0, and grows the panel by that same amount. The end listener fires when the panel animation
     * ends.
     */
    public void revealContent(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        final int minHeight = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        PropertyAnimator alphaAnimation = ViewAnimationUtils.createAnimator(holder.contentView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, 200);
        PropertyAnimator heightAnimation = ViewAnimationUtils.createAnimator(holder.contentView, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                minHeight, 0, 200);
        PropertyAnimator panelAnimation = ViewAnimationUtils.createAnimator(holder.panel, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                holder.panel.getHeight(), holder.panel.getHeight() + minHeight, 200);
        if (endListener != null)
            panelAnimation.setEndListener(endListener);
        alphaAnimation.start();
        heightAnimation.start();
        panelAnimation.start();
    }

    /**
     * The content fades in while growing from 0 to the corner-radius dimension. The panel shrinks
     * by that amount unless fullHeight is set, in which case it animates to its own height.
     */
    public void showContent(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        final int minHeight = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        // Alpha 0 is set before the view becomes visible, so it does not show at full opacity
        // before the fade starts.
        holder.contentView.setAlpha(0);
        holder.contentView.setVisibility(View.VISIBLE);
        PropertyAnimator alphaAnimation = ViewAnimationUtils.createAnimator(holder.contentView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, 200);
        PropertyAnimator heightAnimation = ViewAnimationUtils.createAnimator(holder.contentView, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                0, minHeight, 200);
        int newPanelHeight;
        if (holder.fullHeight) {
            newPanelHeight = holder.panel.getHeight();
        } else {
            newPanelHeight = holder.panel.getHeight() - minHeight;
        }
        PropertyAnimator panelAnimation = ViewAnimationUtils.createAnimator(holder.panel, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                holder.panel.getHeight(), newPanelHeight, 200);
        if (endListener != null)
            panelAnimation.setEndListener(endListener);
        alphaAnimation.start();
        heightAnimation.start();
        panelAnimation.start();
    }

    /**
     * Moves panel and header up and off by animating their bottom margins from 0 to minus the
     * screen height, while the footer fades out, all over 200 ms with acceleration. The footer is
     * first forced visible and opaque so the fade starts from a visible state. The end listener
     * runs through hideAndNotify once the footer fade ends.
     */
    public void slideOutUp(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        PropertyAnimator panelAnimation = ViewAnimationUtils.createAnimator(holder.panel, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -DisplayUtils.getScreenHeight(), 200);
        panelAnimation.setInterpolator(new AccelerateInterpolator());
        PropertyAnimator headerAnimation = ViewAnimationUtils.createAnimator(holder.header, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -DisplayUtils.getScreenHeight(), 200);
        headerAnimation.setInterpolator(new AccelerateInterpolator());
        if (holder.footerView.getAlpha() != 1)
            holder.footerView.setAlpha(1f);
        if (holder.footerView.getVisibility() != View.VISIBLE)
            holder.footerView.setVisibility(View.VISIBLE);
        PropertyAnimator footerAnimation = ViewAnimationUtils.createAnimator(holder.footerView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, 200);
        footerAnimation.setEndListener(() -> hideAndNotify(holder, endListener));
        footerAnimation.setInterpolator(new AccelerateInterpolator());
        panelAnimation.start();
        headerAnimation.start();
        footerAnimation.start();
    }

    /**
     * Margins go from minus the screen height back to 0, and the footer, first forced to alpha 0
     * and visible, fades in. The end listener is attached to the footer fade.
     */
    public void slideInDown(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        PropertyAnimator panelAnimation = ViewAnimationUtils.createAnimator(holder.panel, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                -DisplayUtils.getScreenHeight(), 0, 200);
        panelAnimation.setInterpolator(new AccelerateInterpolator());
        PropertyAnimator headerAnimation = ViewAnimationUtils.createAnimator(holder.header, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                -DisplayUtils.getScreenHeight(), 0, 200);
        headerAnimation.setInterpolator(new AccelerateInterpolator());
        if (holder.footerView.getAlpha() != 0)
            holder.footerView.setAlpha(0f);
        if (holder.footerView.getVisibility() != View.VISIBLE)
            holder.footerView.setVisibility(View.VISIBLE);
        PropertyAnimator footerAnimation = ViewAnimationUtils.createAnimator(holder.footerView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, 200);
        footerAnimation.setInterpolator(new AccelerateInterpolator());
        if (endListener != null)
            footerAnimation.setEndListener(endListener);
        panelAnimation.start();
        headerAnimation.start();
        footerAnimation.start();
    }

    /**
     * Compact or selected cards get the full item height, others only the info text height; there
     * is no animation.
     */
    public void hideContent(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        if (!isValid(holder)) return;

        int newHeight;
        if (holder.compact || holder.selected) {
            newHeight = holder.orderItemView.getItemHeight();
        } else {
            newHeight = holder.orderItemView.getInfoTextHeight();
        }

        ViewAnimationUtils.setViewHeight(holder.panel, newHeight);
        holder.footerView.setVisibility(View.GONE);
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    public void setPosition(PanelPosition position) {
        this.position = position;
    }

    public PanelPosition getPosition() {
        return position;
    }

    public enum PanelPosition {
        TOP,
        BOTTOM,
        NONE
    }

    /**
     * Hides the footer and resets its alpha to 1 for its next appearance, then calls the end
     * listener.
     */
    private static void hideAndNotify(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        holder.footerView.setVisibility(View.GONE);
        holder.footerView.setAlpha(1f);
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    public void dismiss(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        if (!isValid(holder)) return;

        int newHeight = holder.orderItemView.getInfoTextHeight();
        ViewAnimationUtils.setViewHeight(holder.panel, newHeight);
        holder.footerView.setVisibility(View.GONE);
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    /**
     * Compares the panel's top with fullHeight = pendingOffset - headerOffset, using thresholds
     * that depend on direction. With fullHeight 1000, a downward drag settles down once the top
     * reaches 350, and an upward drag settles up unless the top is above 850. With no direction
     * the action is UNKNOWN, and finishDrag then calls nothing.
     */
    protected void determineFinishAction(View panel) {
        final int summaryHeight = panel.getTop();
        final int fullHeight = pendingOffset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = summaryHeight < fullHeight * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = summaryHeight > fullHeight * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void onTouch(OrderItemHolder holder, OrderActionsListener listener) {
        if (!isValidForTouch(holder)) return;

        switch (holder.event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // pendingOffset stays fixed for the whole gesture, from sizes measured at touch
                // down.
                pendingOffset = computeTargetHeight(holder);
                lastY = (int) holder.event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                notifyDragStartOnce(listener);
                updateMoveDirection(holder.event);
                handleMove(holder, listener);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                determineFinishAction(holder.panel);
                finishDrag(holder, listener);
                // lastY -1 makes handleMove ignore moves until the next down. Clearing
                // moveDirection keeps a stale direction from steering the next release.
                lastY = -1;
                dragActive = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    /**
     * A "new" status subtracts the info text, the header (at least minHeight, counting its tag
     * height) and the medium margin when hasMargin: 1200 - 200 - max(100, 120) - 16 = 864. Another
     * status subtracts the item height for state or selection plus the header. No status subtracts
     * the info text and the header.
     */
    private int computeTargetHeight(OrderItemHolder holder) {
        int targetHeight;
        int additionalOffset;
        if (holder.hasStatus) {
            if (holder.status != null && holder.status.equals("new")) {
                targetHeight = holder.container.getMeasuredHeight() - holder.orderItemView.getInfoTextHeight() - Math.max(measureHeight(holder.header), holder.minHeight);
                additionalOffset = holder.hasMargin ? (int) resources.getDimension(R.dimen.medium_margin) : 0;
            } else {
                int itemHeight = holder.selected ? holder.orderItemView.getItemHeightForState() : holder.orderItemView.getItemHeightForSelection();
                targetHeight = holder.container.getMeasuredHeight() - itemHeight;
                additionalOffset = Math.max(measureHeight(holder.header), holder.minHeight);
            }
        } else {
            targetHeight = holder.container.getMeasuredHeight() - holder.orderItemView.getInfoTextHeight();
            // Unlike the status branches, this uses the header's measured height without its tag
            // height.
            additionalOffset = Math.max(holder.header.getMeasuredHeight(), holder.minHeight);
        }
        return targetHeight - additionalOffset;
    }

    /**
     * A null view counts as 0.
     */
    private int measureHeight(View view) {
        return view != null ? Math.max(view.getMeasuredHeight(), getTagHeight(view)) : 0;
    }

    private void notifyDragStartOnce(OrderActionsListener listener) {
        if (!dragActive) {
            dragActive = true;
            if (listener != null) listener.onOrderTimeChanged();
        }
    }

    /**
     * Past the upper bound the listener gets onOrderCancelled, and past the lower bound it gets
     * onOrderUpdated; in both cases the panel and lastY stay unchanged. Otherwise the panel
     * follows the finger.
     */
    private void handleMove(OrderItemHolder holder, OrderActionsListener listener) {
        if (lastY == -1) return;
        if (isDraggedUp(holder)) {
            notifyCancel(listener);
        } else if (isDraggedDown(holder)) {
            callEnd(listener);
        } else {
            updateDrag(holder);
        }
    }

    private void notifyCancel(OrderActionsListener listener) {
        if (listener != null) listener.onOrderCancelled();
    }

    private void callEnd(OrderActionsListener listener) {
        if (listener != null) listener.onOrderUpdated();
    }

    private static void callEndStatic(OrderActionsListener listener) {
        if (listener != null) listener.onOrderUpdated();
    }

    /**
     * lastY is updated last because updateHeight measures against the previous Y.
     */
    private void updateDrag(OrderItemHolder holder) {
        updateHeight(holder);
        applyDragAlpha(holder);
        lastY = (int) holder.event.getRawY();
    }

    /**
     * delta = lastY - rawY is positive when the finger moves up, so an upward drag grows the
     * panel: lastY 500, rawY 480 and a 300 px panel give 320.
     */
    private void updateHeight(OrderItemHolder holder) {
        int currentHeight = Math.max(holder.panel.getMeasuredHeight(), holder.panel.getHeight());
        int delta = lastY - (int) holder.event.getRawY();
        int newHeight = Math.max(currentHeight + delta, 0);
        ViewGroup.LayoutParams layoutParams = holder.panel.getLayoutParams();
        layoutParams.height = newHeight;
        holder.panel.setLayoutParams(layoutParams);
        holder.panel.requestLayout();
    }

    /**
     * Footer alpha is headerOffset divided by the panel's top, clamped to 0..1: 200 / 400 = 0.5.
     * With a direction, the shadow's computeProgress value is then replaced: 0.45 × (1 - 0.5) =
     * 0.225 moving up, or 0.5 / 0.85 ≈ 0.59 moving down, capped at 1.
     */
    private void applyDragAlpha(OrderItemHolder holder) {
        float panelAlpha = (float) headerOffset / holder.panel.getTop();
        float clampedPanelAlpha = Math.min(Math.max(panelAlpha, 0f), 1f);
        float base = moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN
                ? (1f - clampedPanelAlpha) : panelAlpha;
        float shadowAlpha = computeProgress(base);
        holder.footerView.setAlpha(clampedPanelAlpha);
        if (holder.footerView.getVisibility() != View.VISIBLE) holder.footerView.setVisibility(View.VISIBLE);
        if (holder.shadowView != null) {
            if (holder.shadowView.getVisibility() != View.VISIBLE) holder.shadowView.setVisibility(View.VISIBLE);
            holder.shadowView.setAlpha(shadowAlpha);
            if (holder.shadowView != null) {
                float additionalAlpha;
                if (moveDirection == MoveDirection.MOVE_UP) {
                    additionalAlpha = Math.max((1f - clampedPanelAlpha) * 0.45f, 0f);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    additionalAlpha = Math.max(clampedPanelAlpha / 0.85f, 0f);
                } else return;
                holder.shadowView.setAlpha(Math.min(additionalAlpha, 1f));
            }
        }
    }

    /**
     * If the panel stops short of the chosen end, it animates the rest over 100 ms, fades the
     * footer and notifies on completion. If it is already there, or past the bound, the listener
     * is told at once.
     */
    private void finishDrag(OrderItemHolder holder, OrderActionsListener listener) {
        int extra = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        if (finishAction == FinishAction.MOVE_UP && !isDraggedUp(holder)) {
            // The upward target adds the corner-radius dimension for cards with rounded corners.
            int targetHeight = pendingOffset - headerOffset + (holder.roundedCorners ? extra : 0);
            int currentHeight = holder.panel.getHeight();
            if (currentHeight < targetHeight) {
                PropertyAnimator anim = new PropertyAnimator(
                        holder.panel,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        currentHeight,
                        targetHeight,
                        100);
                anim.setEndListener(() -> dispatchCancel(listener));
                anim.start();
                holder.footerView.animate().alpha(1f).setDuration(100).start();
                return;
            }
            if (listener != null) listener.onOrderCancelled();
            return;
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDown(holder)) {
            int targetHeight = holder.selected ? holder.orderItemView.getItemHeightForState() : holder.orderItemView.getInfoTextHeight();
            int currentHeight = holder.panel.getHeight();
            if (currentHeight > targetHeight) {
                PropertyAnimator anim = new PropertyAnimator(
                        holder.panel,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        currentHeight,
                        targetHeight,
                        100);
                anim.setEndListener(() -> callEndStatic(listener));
                anim.start();
                holder.footerView.animate().alpha(0f).setDuration(100).start();
                return;
            }
            if (listener != null) listener.onOrderUpdated();
            return;
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) listener.onOrderCancelled();
            return;
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) listener.onOrderUpdated();
            return;
        }
    }

    private static void dispatchCancel(OrderActionsListener listener) {
        if (listener != null) listener.onOrderCancelled();
    }

    private boolean isValid(OrderItemHolder holder) {
        return holder != null && holder.container != null && holder.panel != null && holder.footerView != null && holder.orderItemView != null && holder.header != null;
    }

    private boolean isValidForTouch(OrderItemHolder holder) {
        return holder != null && holder.event != null && holder.container != null && holder.panel != null && holder.footerView != null && holder.orderItemView != null && holder.header != null;
    }

    /**
     * Fills the container below headerOffset and the header: 1200 - 150 - 100 = 950.
     */
    public void showPanel(OrderItemHolder holder, PropertyAnimator.EndListener endListener) {
        if (!isValid(holder)) return;

        int newHeight = holder.container.getMeasuredHeight() - headerOffset - holder.header.getMeasuredHeight();
        ViewAnimationUtils.setViewHeight(holder.panel, newHeight);
        holder.footerView.setVisibility(View.VISIBLE);
        holder.footerView.setAlpha(1f);
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    // Extra height stored as a number in the view's tag, 0 if absent or not a number
    public int getTagHeight(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Example: top 920, lastY 500 and rawY 510 give 910, which reaches a pendingOffset of 900.
     */
    public boolean isDraggedDown(OrderItemHolder holder) {
        int delta = lastY - (int) holder.event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && pendingOffset <= holder.panel.getTop() + delta;
    }

    /**
     * Example: top 210, lastY 500 and rawY 480 give 190, which is at or below a headerOffset of
     * 200.
     */
    public boolean isDraggedUp(OrderItemHolder holder) {
        int delta = lastY - (int) holder.event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && headerOffset >= holder.panel.getTop() - delta;
    }
}
