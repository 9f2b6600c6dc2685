package app.menu.animation;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.PreOrderView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;

import order.OrderManager2;
import app.util3.DisplayUtils;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.createAnimator;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.measureHeight;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.HEIGHT;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM;

/**
 * Builds queued, timed view animations for the main menu as its on-screen state changes; the state
 * starts as NOTHING_SELECTED until set.
 */
public class MainMenuTransition extends BaseAnimationHelper {
    private View overlayView;
    private View headerView;
    private final View bottomView;

    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    private final ViewGroup mainGroup;
    private final ViewGroup buttonsGroup;
    private final ViewGroup footerGroup;
    private final BottomPanelView buttons;
    private final PreOrderView menuPresenter;

    /**
     * Each builder returns a queue of AnimationBatch steps, played in offer order: fade out old
     * content, resize containers, then optionally fade new content in. Batch i takes its settings
     * from getAnimationAt(animations, i), so the list passed in should cover indices 0 to 2.
     */
    private class InputAnimations {

        /**
         * The fades in step 1 and the height changes in step 2 use the same conditions, so a
         * container whose content is faded out is also the one that gets collapsed.
         */
        private Queue buildShowAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final View insets = getMainMenuView().getBottomSeparator();
            final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            // Step 1, hide previous content
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

                // With a single option the crew row is collapsed, so its content is faded out
                // first. With several options it stays and is faded back in during step 3.
                if (!hasMultipleOptions() && isCrewVisible()) {
                    hideContent.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
                }

                // The separator is only shown under the new layout next to a crew row, visible or
                // hidden. Without this guard the fade would run on a separator that is not there.
                if (isNewLayoutEnabled() && (isCrewVisible() || checkCrewHidden())) {
                    hideContent.add(createAnimator(insets, ALPHA,1, 0, 150));
                }
                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations,0));
                q.offer(batch);
            }
            // Step 2, show/hide fields
            {
                List positionContainers = new ArrayList<>();

                // Target height is the space left between the header and the bottom container. It
                // removes the crew row's height, or the callbacks view's height under the new
                // layout, adds it back when that row is collapsing, and adds the corner radius so
                // the rounded edge overlaps. For example, with height 1000, header 100, margin 8,
                // crew 120 (single option, so both crew terms cancel), bottom 200, and radius 16,
                // the result is 1000-100+8-200+16 = 724.
                int mainGroupHeight = height - headerHeight
                        + (int) context.getResources().getDimension(R.dimen.small_margin)
                        - (isCrewVisible() ? getCrewTypesContainer().getMeasuredHeight() : isNewLayoutEnabled() ? measureHeight(getMenuCallbacks()) : 0)
                        + (!hasMultipleOptions() && isCrewVisible() ? getCrewTypesContainer().getMeasuredHeight() : 0)
                        - getBottomContainer().getMeasuredHeight()
                        + (isNewLayoutEnabled() && !isCrewVisible() && !checkCrewHidden() ? getMainMenuView().getButtonsViewHeight() : 0)
                        + cornerRadiusValue;

                // The starting value is the current measured height, so the animation continues
                // from the present layout rather than snapping.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), mainGroupHeight, 150));

                if (!hasMultipleOptions() && isCrewVisible()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
                }

                if (isNewLayoutEnabled() && (isCrewVisible() || checkCrewHidden())) {
                    positionContainers.add(createAnimator(insets, HEIGHT, cornerRadiusValue, 0, 150));
                }

                // The inner isCrewVisible() test always holds here, so additional equals the
                // corner radius exactly when the new layout is on.
                if (isCrewVisible()) {
                    int additional = 0;
                    if (isNewLayoutEnabled() && isCrewVisible()) {
                        additional = cornerRadiusValue;
                    }

                    // The bottom container is remeasured for both ends, so the animation only
                    // shrinks it by the corner radius and never reaches zero.
                    positionContainers.add(createAnimator(getBottomContainer(), HEIGHT,
                            measureHeight(getBottomContainer()),
                            measureHeight(getBottomContainer()) - additional,
                            150));
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));

                // Step 3, fading in additional info
                if (hasMultipleOptions()) {
                    List fadeInGroup = new ArrayList<>();
                    fadeInGroup.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, 150));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
                }
            }

            return q;
        }

        private Queue buildHideAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final View insets = getMainMenuView().getBottomSeparator();

            // Step 1 hide fields
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                // This radius comes from a different dimension than cornerRadiusValue, and the
                // main container's target height uses both of them.
                int cornerRadius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);

                List positionContainers = new ArrayList<>();
                int menuCallbacksHeight = measureHeight(getMenuCallbacks());

                // With several options, the crew container grows from 0 to the callbacks height,
                // and the main container gives up that same amount further down.
                if (hasMultipleOptions()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, 0, menuCallbacksHeight, 150));
                }

                positionContainers.add(createAnimator(insets, HEIGHT, cornerRadiusValue, 0, 150));
                positionContainers.add(createAnimator(getDraggableContainer(), HEIGHT, 0, cornerRadius, 150));
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getMainContainer().getMeasuredHeight() - (!hasMultipleOptions() ? 0 : menuCallbacksHeight) - cornerRadius + cornerRadiusValue, 150));
                // In multi-address mode, the bottom container and the whole menu are resized to
                // the auction height, starting from their current laid-out heights.
                if (OrderManager2.getInstance().isMultiAddressEnabled()) {

                    positionContainers.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getHeight(), getAuctionHeight(), 150));
                    positionContainers.add(createAnimator(getMainMenuView(), HEIGHT, getMainMenuView().getHeight(), getAuctionHeight(), 150));

                }
                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));

                // Step 3, fading in additional info
                {
                    List fadeInGroup = new ArrayList<>();
                    // The callbacks view has its alpha set to 0 and then faded in, so it always
                    // finishes fully visible.
                    fadeInGroup.add(createAnimator(getMenuCallbacks(), ALPHA, 0, 1, 150));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
                }
            }

            return q;
        }

        /**
         * This delegates to a shared compact-show builder working on the main animations. Batch
         * timing comes from the caller's list.
         */
        public Queue buildDefaultAnimations(List selectedAnimations) {
            Queue<AnimationBatch> q = ExpandAnimations.queueCompactShow(getMainAnimations(), selectedAnimations);
            return q;
        }

        public Queue buildNoCrewAnimations(List selectedAnimations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1 hide fields
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
                // This assumes the crew container has a child; getChildAt returns null when it is
                // empty.
                hideContent.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));

                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(selectedAnimations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
                List positionContainers = new ArrayList<>();
                // The main container fills the space between the header and the bottom container,
                // minus the corner radius only when payment is enabled.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getBottomContainer().getMeasuredHeight() - (!OrderManager2.getInstance().isPaymentEnabled() ? 0 : cornerRadiusValue), 150));
                if (isCrewVisible()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(selectedAnimations, 1)));

                // Step 3, fading in additional info
                {
                    List fadeInGroup = new ArrayList<>();
                    fadeInGroup.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 0, 1, 150));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(selectedAnimations, 2)));
                }
            }
            return q;
        }

        public Queue buildHeaderAnimations(List selectedAnimations) {
            // The header state uses the same sequence as the expanded state.
            Queue q = buildExpandedAnimations(selectedAnimations);

            return q;
        }

        public Queue buildTransitionAnimations(List selectedAnimations) {
            // The transition state uses the fold sequence.
            Queue q = buildFoldAnimations(selectedAnimations);

            return q;
        }

        public Queue buildSelectingCrewAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final View insets = getMainMenuView().getBottomSeparator();

            // Step 1, hide previous content
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
                hideContent.add(createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, 150));
                hideContent.add(createAnimator(insets, ALPHA, 1, 0, 150));
                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                List positionContainers = new ArrayList<>();
                // The main container collapses to 0 and the bottom container to one normal margin.
                // The crew container and the settings view both grow to the settings view's
                // original height.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getHeight(), 0, 150));
                positionContainers.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getHeight(), (int) resources.getDimension(R.dimen.normal_margin), 150));
                positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getHeight(), getMenuSettings().getViewOriginalHeight(), 150));
                // The start value is the crew container's height, not the settings view's own, so
                // both views animate over the same range.
                positionContainers.add(createAnimator(getMenuSettings(), HEIGHT, getCrewTypesContainer().getHeight(), getMenuSettings().getViewOriginalHeight(), 150));

                // The overlay and header views are optional, so their margins are animated only
                // when they are set. Both must use MarginLayoutParams or the cast throws.
                if (getOverlayView() != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getOverlayView().getLayoutParams();
                    if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                        // While selecting a crew type, the margin is set to an absolute value:
                        // three draggable-container heights, plus the settings height, plus the
                        // normal margin. For example, with a draggable height of 20, settings 300,
                        // and margin 16, this gives 20*3+300+16 = 376.
                        positionContainers.add(createAnimator(getOverlayView(), MARGIN_BOTTOM, params.bottomMargin, (measureHeight(getDraggableContainer()) * 3 + getMenuSettings().getViewOriginalHeight()) + (int) resources.getDimension(R.dimen.normal_margin), 150));
                    } else {
                        // In any other state, the margin moves down by the main and bottom heights
                        // being collapsed and up by the margin left behind, which keeps the view
                        // tracking the panel's top edge.
                        positionContainers.add(createAnimator(getOverlayView(), MARGIN_BOTTOM, params.bottomMargin, params.bottomMargin - getMainContainer().getHeight() - getBottomContainer().getHeight() + (int) resources.getDimension(R.dimen.normal_margin), 150));
                    }
                }

                if (getHeaderView() != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getHeaderView().getLayoutParams();
                    if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                        positionContainers.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, params.bottomMargin, (measureHeight(getDraggableContainer()) * 3  + getMenuSettings().getViewOriginalHeight()) + (int) resources.getDimension(R.dimen.normal_margin), 150));
                    } else {
                        positionContainers.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, params.bottomMargin, params.bottomMargin - getMainContainer().getHeight() - getBottomContainer().getHeight() + (int) resources.getDimension(R.dimen.normal_margin), 150));
                    }
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));
            }

            // Step 3, fading in additional info
            if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                List fadeInGroup = new ArrayList<>();
                fadeInGroup.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, 150));

                q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
            }
            return q;
        }

        public Queue buildCompactAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1, hide previous views
            {
                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

                if (isCrewVisible()) {
                    hideContainer.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
                }
                hideContainer.add(createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, 150));

                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 0)));
            }

            {
                // An extra 8 dp is taken off the main container's target height.
                int additionalMapShift = DisplayUtils.dpToPxInt(8);

                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - additionalMapShift, 150));
                if (isCrewVisible()) {
                    hideContainer.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
                }
                // The compact state has no fade-in step, so the queue always holds exactly two
                // batches.
                hideContainer.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, 150));
                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 1)));
            }
            return q;
        }

        public Queue buildExpandedAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1, hide previous views
            {
                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
                hideContainer.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 0)));
            }

            {
                // This local height shadows the outer field; the outer one is reached through
                // MainMenuTransition.this.
                int height = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
                int value = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

                List hideContainer = new ArrayList<>();
                // The target height takes away the top margin, auction height, corner radius and
                // twice the additional group's height, then adds back the crew height being
                // collapsed beside it.
                hideContainer.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(),
                        MainMenuTransition.this.height - height - getAuctionHeight() - value - getMainMenuView().getAdditionalGroup().getMeasuredHeight() * 2 + getCrewTypesContainer().getMeasuredHeight(), 150));
                hideContainer.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
                // The callbacks view shrinks starting from the settings view's measured height,
                // not from its own.
                hideContainer.add(createAnimator(getMenuCallbacks(), HEIGHT, getMenuSettings().getMeasuredHeight(), 0, 150));

                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 1)));
            }
            return q;
        }
    }
}
