/*
 * Builds ordered queues of view animations for an order list item, acting on its header, detail,
 * optional, extra and separator views. createAnimatorQueue maps an Animation value to one builder,
 * and each builder groups PropertyAnimator objects from ViewAnimationUtils into AnimationBatch
 * entries. It pairs each batch with a listener chosen by its batch index through getAnimationAt,
 * then offers the batches to a LinkedList in the order they are meant to play. Start and target
 * sizes are read from the views when the queue is built, not when it plays, so building must
 * happen after layout. The two bottom-block builders share state through the detail view's tag:
 * collapsing stores the detail height and expanding reads it back.
 */
package com.zenrenix.taxophone.utils.animation_utils.complex.orders;

import af.OrderItemHolder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import app.log.AppLogger;
import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ComplexAnimatorController extends BaseAnimationHelper {

    /**
     * Held only so calculateItemHeight can read dimension resources through
     * context2.getResources().
     */
    private final Context context2;

    public ComplexAnimatorController(Context context) {
        super(context);
        context2 = context;
    }

    /**
     * Returns a one-batch queue that fades the separator in or out over 400 ms, paired with the
     * given endListener. An animator is only created when the alpha is not already at the target,
     * so a fully visible separator gets no fade-in animator. The endpoints are fixed at 0 and 1
     * whatever the current alpha, so a separator at 0.5 alpha is animated from 0 rather than from
     * 0.5.
     */
    public Queue buildFadeQueue(OrderItemHolder order, boolean isFadeIn, PropertyAnimator.EndListener
            endListener) {
        Queue animatorQueue = new LinkedList();
        List<PropertyAnimator> createStatusBatch = new ArrayList<>();
        PropertyAnimator alphaAnimator = null;
        if (isFadeIn) {
            if (order.separatorView.getAlpha() < 1.f) {
                alphaAnimator = ViewAnimationUtils.createAnimator(order.separatorView, AnimatedProperty.ALPHA, 0, 1, 400);
            }
        } else {
            if (order.separatorView.getAlpha() > 0) {
                alphaAnimator = ViewAnimationUtils.createAnimator(order.separatorView, AnimatedProperty.ALPHA, 1, 0, 400);
            }
        }
        createStatusBatch.add(alphaAnimator);

        animatorQueue.offer(new AnimationBatch(createStatusBatch,
                endListener));
        return animatorQueue;
    }

    /**
     * Dispatches on animationType and hands every builder the same listener list. Each builder
     * reads its listener for batch i with getAnimationAt(list, i), so callers pass listeners in
     * batch order. Calling with no listeners yields an empty list, and a null animationType fails
     * in the switch with a NullPointerException.
     */
    public Queue createAnimatorQueue(OrderItemHolder order, Animation animationType,
                                            PropertyAnimator.EndListener... endListener) {

        Queue animatorQueue;
        // Wrapped read-only so builders cannot change the caller's listener list.
        List<PropertyAnimator.EndListener> animationEndListeners =
                Collections.unmodifiableList(Arrays.asList(endListener));
        switch (animationType) {
            case EXPAND:
                animatorQueue = buildExpandQueue(order, animationEndListeners);
                break;
            case COLLAPSE:
                animatorQueue = buildCollapseQueue(order, animationEndListeners);
                break;
            case SELECT:
                animatorQueue = buildSelectQueue(order, animationEndListeners);
                break;
            case STATUS:
                animatorQueue = buildStatusQueue(order, animationEndListeners);
                break;
            case ACCELERATE_EXPAND:
                animatorQueue = buildAccelerateExpandQueue(order, animationEndListeners);
                break;
            case ACCELERATE_SEMI_EXPAND:
                animatorQueue = buildAccelerateSemiExpandQueue(order, animationEndListeners);
                break;
            case CANCEL_EXPAND:
                animatorQueue = buildCancelExpandQueue(order, animationEndListeners);
                break;
            case ACCELERATE_COLLAPSE:
                animatorQueue = buildAccelerateCollapseQueue(order, animationEndListeners);
                break;
            case CHAT_EXPAND:
                animatorQueue = buildChatExpandQueue(order, animationEndListeners);
                break;
            case EXPAND_BOTTOM_BLOCK:
                animatorQueue = buildExpandBottomBlockQueue(order, animationEndListeners);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                animatorQueue = buildCollapseBottomBlockQueue(order, animationEndListeners);
                break;
            case AUCTION_EXPAND:
                animatorQueue = buildAuctionExpandQueue(order, animationEndListeners);
                break;
            // The cases above cover all twelve Animation constants, so this empty queue is only
            // returned if a constant is added without a matching case.
            default:
                animatorQueue = new LinkedList();
                break;
        }
        return animatorQueue;
    }

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK,
        AUCTION_EXPAND
    }

    /**
     * Reads a height stored as the view's tag by parsing its string form. An Integer tag of 240
     * gives "240" and then 240. A null tag returns 0. A tag that is not a number is logged and
     * also returns 0, so buildExpandBottomBlockQueue then animates by zero pixels.
     */
    public int getTagHeight(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return 0;
    }


    /**
     * Two batches over 150 ms each: first the text info view fades out, then its height shrinks to
     * 0 while the header is resized. The header's target height depends on isSelected, using the
     * selection height when selected and the info text height otherwise.
     */
    public Queue buildSelectQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.contentView.getTextInfoView(), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.contentView.getTextInfoView(), AnimatedProperty.HEIGHT, order.contentView.getTextInfoView().getHeight(), 0, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getMeasuredHeight(),
                order.isSelected ? order.contentView.getItemHeightForSelection() : order.contentView.getInfoTextHeight(), 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Shrinks the header to the info text height plus an optional bottom margin, after fading out
     * optionalView if one exists. The listener indices stay 0 and 1 even when the fade batch is
     * skipped, so listener 0 goes unused for items without an optional view.
     */
    public Queue buildCollapseQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        // This local height hides the inherited height field used by other builders. Example: an
        // info text height of 300 with a normal_margin of 16 gives a header target of 316.
        int height = order.hasBottomMargin ? (int) resources.getDimension(R.dimen.normal_margin) : 0;

        if (order.optionalView != null) {
            List<PropertyAnimator> animatorBatch = new ArrayList<>();
            animatorBatch.add(ViewAnimationUtils.createAnimator(order.optionalView, AnimatedProperty.ALPHA, 1, 0, 150));
            animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));
        }

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT,
                order.headerView.getMeasuredHeight(),
                order.contentView.getInfoTextHeight() +
                        height, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Uses the same optional fade as buildCollapseQueue, then sizes the header to the inherited
     * height minus headerHeight and the detail view's measured height. Example: 1000 - 200 - 300
     * gives a header target of 500.
     */
    public Queue buildExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        if (order.optionalView != null) {
            List<PropertyAnimator> animatorBatch = new ArrayList<>();
            animatorBatch.add(ViewAnimationUtils.createAnimator(order.optionalView, AnimatedProperty.ALPHA, 1, 0, 150));
            animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));
        }

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getMeasuredHeight(),
                height - headerHeight - order.detailView.getMeasuredHeight(), 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Unlike the expand and collapse builders, this one does not check optionalView for null, so
     * callers must supply an item that has one. The header is animated from its laid-out height,
     * not its measured height, to the value from calculateItemHeight.
     */
    public Queue buildStatusQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.optionalView, AnimatedProperty.ALPHA, 1, 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        View itemView = order.headerView;
        animatorBatch.add(ViewAnimationUtils.createAnimator(itemView, AnimatedProperty.HEIGHT,
                itemView.getHeight(), calculateItemHeight(order), 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Starts from the content view's animation height. When the item shows a photo, it subtracts
     * the photo size and two small margins, one for the info text and one for the image. Example:
     * 400 - 64 - 8 - 8 = 320.
     */
    private int calculateItemHeight(OrderItemHolder order) {
        if (order.hasPhoto) {
            Resources resources = context2.getResources();
            int defaultHeight = order.contentView.getItemHeightForAnimation();
            int imageHeight = (int) resources.getDimension(R.dimen.driver_photo_size);
            int infoTextMargin = (int) resources.getDimension(R.dimen.small_margin);
            int imageMargin = (int) resources.getDimension(R.dimen.small_margin);
            return defaultHeight - imageHeight - infoTextMargin - imageMargin;
        } else {
            return order.contentView.getItemHeightForAnimation();
        }
    }

    /**
     * Fades out the first child of both the header and the detail view, then grows the header to
     * height - headerHeight while the detail view shrinks to 0. getChildAt(0) needs each of these
     * views to have at least one child.
     */
    private Queue buildAccelerateExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        View headerView = order.headerView;
        animatorBatch.add(ViewAnimationUtils.createAnimator(headerView, AnimatedProperty.HEIGHT, headerView.getMeasuredHeight(), height - headerHeight, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Same shape as the accelerate expand, but with 100 ms steps and a header target of one third
     * of the screen height. Integer division rounds down, so a 1920 px screen gives 640 and a 1000
     * px screen gives 333.
     */
    private Queue buildAccelerateSemiExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 100));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 100));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getHeight(), (DisplayUtils.getScreenHeight() / 3), 100));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), 0, 100));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }


    /**
     * Cancelling an expansion plays exactly the accelerate expand animation, so any change there
     * also changes this case.
     */
    private Queue buildCancelExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        return buildAccelerateExpandQueue(order, animationEndListeners);
    }

    /**
     * Three batches, which makes this the only builder here besides buildExpandBottomBlockQueue
     * that uses listener index 2. It fades content out, resizes the header to collapsedHeight and
     * the detail view to expandedHeight, and then fades the detail content back in.
     */
    private Queue buildAccelerateCollapseQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getHeight(), order.collapsedHeight, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), order.expandedHeight, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 2)));

        return animatorQueue;
    }

    /**
     * After the content fades out, the header collapses to 0 and the detail view grows to the
     * inherited height, handing the item's space from header to detail.
     */
    private Queue buildChatExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();
        List<PropertyAnimator> animatorBatch = new ArrayList<>();

        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();

        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getMeasuredHeight(), 0, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), height, 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * Reverses buildCollapseBottomBlockQueue. The header shrinks by exactly the amount the detail
     * view grows, so their combined height stays the same during the resize. The detail view grows
     * from 0 rather than from its current height, so it assumes the block is already collapsed.
     */
    private Queue buildExpandBottomBlockQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        // height remembered in the tag when the bottom block was collapsed
        int itemHeight = getTagHeight(order.detailView);
        // Example: with a header of 700 and a stored tag of 300, the header goes to 400 while the
        // detail view goes from 0 to 300.
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getHeight(), order.headerView.getHeight() - itemHeight, 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, 0, itemHeight, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        // The content fades back in only after the resize batch, so it is not visible while the
        // block is still growing.
        animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 2)));

        return animatorQueue;
    }

    /**
     * Fades out the detail content, then moves the detail view's height into the header, for
     * example header 400 to 700 and detail 300 to 0.
     */
    private Queue buildCollapseBottomBlockQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));

        animatorBatch = new ArrayList<>();
        // The height is stored before the animators are created, so the tag holds the full
        // pre-collapse height. The autoboxed Integer is what getTagHeight later parses back. The
        // tag is written when the queue is built, even if the queue is never played.
        order.detailView.setTag(order.detailView.getHeight());
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getHeight(), order.headerView.getHeight() + order.detailView.getHeight(), 150));
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), 0, 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }

    /**
     * isQuick picks 100 ms instead of 150 ms for every animator in this queue.
     */
    private Queue buildAuctionExpandQueue(OrderItemHolder order, List<PropertyAnimator.EndListener>
            animationEndListeners) {
        Queue animatorQueue = new LinkedList();

        List<PropertyAnimator> animatorBatch = new ArrayList<>();
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, order.isQuick ? 100 : 150));
        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 0)));


        animatorBatch = new ArrayList<>();

        // Records how far the detail view grows in this queue, so the header target below can
        // subtract that growth as well.
        int lastHeight = 0;

        // The detail view only grows when it is below expandedHeight and the item has no separate
        // detail block.
        if (order.detailView.getHeight() < order.expandedHeight && !order.hasDetail) {
            lastHeight = order.expandedHeight - order.detailView.getHeight();
            animatorBatch.add(ViewAnimationUtils.createAnimator(order.detailView, AnimatedProperty.HEIGHT, order.detailView.getHeight(), order.expandedHeight, order.isQuick ? 100 : 150));
        }

        // Keeps header plus detail at the inherited height. Example: height 1000, detail 200,
        // expandedHeight 300 and no detail block give lastHeight 100 and a header target of 1000 -
        // 200 - 100 = 700, with the detail ending at 300. With a detail block the header target is
        // the full height.
        animatorBatch.add(ViewAnimationUtils.createAnimator(order.headerView, AnimatedProperty.HEIGHT, order.headerView.getMeasuredHeight(), height - (order.hasDetail ? 0 : order.detailView.getHeight()) - lastHeight, order.isQuick ? 100 : 150));

        // With a detail block, the extra view collapses to 0 in the same batch instead, giving up
        // its space while the header grows.
        if (order.hasDetail)
            animatorBatch.add(ViewAnimationUtils.createAnimator(order.extraView, AnimatedProperty.HEIGHT, order.extraView.getHeight(), 0, order.isQuick ? 100 : 150));

        animatorQueue.offer(new AnimationBatch(animatorBatch, getAnimationAt(animationEndListeners, 1)));

        return animatorQueue;
    }
}
