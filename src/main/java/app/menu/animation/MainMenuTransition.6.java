package app.menu.animation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import app.order.OrderController;

import settings2.JaldaToRepository;

public class MainMenuTransition extends BaseAnimationHelper {
    private final MainMenuView2 buttons;
    private final PaymentTabsView menuPresenter;
    private final ViewGroup contentGroup2;
    private final ViewGroup footerGroup;
    private final ViewGroup buttonsGroup;
    private final View bottomSeparator;
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    // Each queue holds the animation steps in the order they are played.
    private class InputAnimations {

        /**
         * Builds three steps in order: fade the main content out, resize the containers, then fade
         * the content back in. Each step's listener gets its index (0, 1, 2) so the caller can
         * follow progress.
         */
        public Queue createOpenTransitions(List animators) {
            Queue transitions = new LinkedList();
            View separator = getButtonsGroup().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean newLayout = isNewLayoutEnabled();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 100));
            // The separator fade below is added to this list after the batch is queued, so it
            // still plays in the first step because the batch holds the same list.
            transitions.offer(new AnimationBatch(animators1, getStepListener(animators, 0)));
            if (!newLayout) {
                animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            List animators2 = new ArrayList();
            int buttonsHeight = ViewAnimationUtils.measureHeight(getButtonsGroup());
            // With the new layout the container also gives up the crew-types height, minus one
            // corner radius where the panels overlap; e.g. buttons 200, crew types 120, radius 16
            // gives a shrink of 304.
            int endHeight = newLayout
                    ? buttonsHeight + ViewAnimationUtils.measureHeight(getMenuCallbacks()) - radius
                    : buttonsHeight;
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    getMainContainer().getMeasuredHeight() - endHeight, 150));
            animators2.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, radius, 0, 150));
            // The bottom and crew-types containers are collapsed to zero before their grow
            // animators are built, so each grows from an empty height rather than jumping from its
            // current one.
            ViewAnimationUtils.hideHeight(getBottomContainer());
            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                    ViewAnimationUtils.measureHeight(getButtonsGroup()) - radius, 150));
            ViewAnimationUtils.hideHeight(getCrewTypesContainer());
            animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                    ViewAnimationUtils.measureHeight(getMenuCallbacks()), 150));
            transitions.offer(new AnimationBatch(animators2, getStepListener(animators, 1)));
            List animators3 = new ArrayList();
            animators3.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            if (newLayout) {
                animators3.add(ViewAnimationUtils.createAnimator(getMenuCallbacks(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            }
            animators3.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            transitions.offer(new AnimationBatch(animators3, getStepListener(animators, 2)));
            return transitions;
        }

        /**
         * Builds the steps for the full-height menu. The first step fades out whatever the current
         * state hides, the second resizes, and the third fades content back in; the third step is
         * left out entirely when the state is not one of the handled ones.
         */
        public Queue createFullTransitions(List animators) {
            Queue transitions = new LinkedList();
            View separator = getButtonsGroup().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            // Set whenever the first step fades the buttons group out; the resize and fade-in
            // steps read it to decide whether the buttons' height is restored.
            boolean isWithoutButtons = false;
            if (isNewLayoutEnabled()) {
                animators1.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer()
                        .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                if (isNewLayoutEnabled() && isCrewVisible()
                        && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                        || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                }
            }
            if (getState() == OrderScreen.FRAME_PARTNER && !hasCrewGroupLink()) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                isWithoutButtons = true;
            }
            if (OrderController.getInstance().isMultiAddressEnabled() && getState() == OrderScreen.BUS_SELECTED) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                isWithoutButtons = true;
            }
            // Bus selection always hides the buttons group, whether or not multi-address is on;
            // with multi-address both branches add a buttons fade, so two animators drive the same
            // alpha.
            if (getState() == OrderScreen.BUS_SELECTED) {
                animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                isWithoutButtons = true;
            }
            // A buttons group that has not been laid out (height zero) while choosing a crew type
            // is faded out instead of resized.
            if (!isWithoutButtons && getButtonsGroup().getHeight() == 0
                    && getState() == OrderScreen.SELECTING_CREW_TYPE) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                isWithoutButtons = true;
            }
            transitions.offer(new AnimationBatch(animators1, getStepListener(animators, 0)));
            List animators2 = new ArrayList();
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(), getDragHeight(), 150));

            int height = 0;
            // The visible buttons height is capped at the top height, and the measured height is
            // the size the panel wants; the bottom container only grows in the else branch when
            // the capped height is smaller.
            int buttonsGroupHeight = Math.min(getTopHeight(), getButtonsGroup().getHeight());
            int selectedPanelHeight = ViewAnimationUtils.measureHeight(getButtonsGroup());

            // This condition excludes the suggested-address states, the partner frame, a partner
            // with no crew group link, and an unlaid-out buttons group while choosing a crew type;
            // those fall to the bottom-container branch below.
            if (getState() != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && getState() != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && getState() != OrderScreen.FRAME_PARTNER
                    && (getState() != OrderScreen.PARTNER || hasCrewGroupLink())
                    && (!isWithoutButtons || getButtonsGroup().getHeight() != 0
                    || getState() != OrderScreen.SELECTING_CREW_TYPE)) {
                // Outside the requirements, payment and pre-order time states, or while the crew
                // list is visible, the crew-types container keeps its height; otherwise it
                // collapses to zero.
                if (isCrewVisible() || (getState() != OrderScreen.SELECTING_REQUIREMENTS
                        && getState() != OrderScreen.SELECTING_PAYMENT_OPTIONS
                        && getState() != OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    if (getState() == OrderScreen.BUS_SELECTED) {
                        if (getHeaderView() != null) {
                            ViewGroup.MarginLayoutParams hlp = (ViewGroup.MarginLayoutParams) getHeaderView().getLayoutParams();
                            // The header and overlay are pushed above the drag height plus the
                            // settings view, the measured buttons group, a normal margin and one
                            // corner radius, so they sit above the expanded bus panel.
                            animators2.add(ViewAnimationUtils.createAnimator(getHeaderView(),
                                    ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                                    hlp.bottomMargin,
                                    getDragHeight() +
                                            (getMenuSettings().getViewOriginalHeight()
                                                    + ViewAnimationUtils.measureHeight(getButtonsGroup()) + (int) resources.getDimension(R.dimen.normal_margin) + radius)
                                    , 150));
                        }
                        if (getOverlayView() != null) {
                            ViewGroup.MarginLayoutParams olp = (ViewGroup.MarginLayoutParams) getOverlayView().getLayoutParams();
                            animators2.add(ViewAnimationUtils.createAnimator(getOverlayView(),
                                    ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                                    olp.bottomMargin,
                                    getDragHeight() +
                                            (getMenuSettings().getViewOriginalHeight() + ViewAnimationUtils.measureHeight(getButtonsGroup()) + (int) resources.getDimension(R.dimen.normal_margin)) + radius
                                    , 150));
                        }
                        if (OrderController.getInstance().isMultiAddressEnabled()) {
                            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                                    getBottomContainer().getHeight(), getExpandedHeight(), 150));
                            animators2.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                                    getButtonsGroup().getHeight(), getExpandedHeight(),
                                    150));
                        }
                    }
                } else {
                    // height is still 0 here, so the crew-types container collapses fully.
                    animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                            ViewAnimationUtils.AnimatedProperty.HEIGHT,
                            getCrewTypesContainer().getMeasuredHeight(), height, 150));
                }
            } else if (buttonsGroupHeight < selectedPanelHeight) {
                animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        buttonsGroupHeight, selectedPanelHeight, 150));
            }
            if (isNewLayoutEnabled() && isCrewVisible()
                    && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                    || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                // The separator grows back to one corner radius, undoing the fade the first step
                // applied in these same states.
                animators2.add(ViewAnimationUtils.createAnimator(separator,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,0, radius, 150));
            }
            if (JaldaToRepository.getInstance().isUseDestinations()
                    && isCrewVisible()) {
                // With destinations in use the crew-types container grows from zero to its first
                // child's measured height.
                animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                        ViewAnimationUtils.measureHeight(getCrewTypesContainer().getChildAt(0)),
                        150));
            }
            transitions.offer(new AnimationBatch(animators2, getStepListener(animators, 1)));
            List animators3 = new ArrayList();
            if (getState() == OrderScreen.SELECTING_CREW_TYPE
                    || getState() == OrderScreen.EDITING_ALL_ADDRESS
                    || getState() == OrderScreen.ADDING_ENTRANCE
                    || getState() == OrderScreen.FRAME_PARTNER
                    || (getState() == OrderScreen.PARTNER && !hasCrewGroupLink())) {
                if (shouldShowBottomPanel()) {
                    animators3.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0),
                            ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                    // The separator fades in only if it is not already fully opaque, so a visible
                    // separator does not flash from zero.
                    if (separator.getAlpha() < 1) {
                        animators3.add(ViewAnimationUtils.createAnimator(separator,
                                ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                    }
                }
                animators3.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                if (getState() == OrderScreen.FRAME_PARTNER || getState() == OrderScreen.PARTNER && !hasCrewGroupLink()) {
                    animators3.add(ViewAnimationUtils.createAnimator(getButtonsGroup().getChildAt(0),
                            ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                }
            } else if (getState() == OrderScreen.SELECTING_REQUIREMENTS
                    || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                animators3.add(ViewAnimationUtils.createAnimator(separator,
                        ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
            } else {
                if (getState() == OrderScreen.BUS_SELECTED) {
                    animators3.add(ViewAnimationUtils.createAnimator(getBottomContainer().getChildAt(0),
                            ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                    animators3.add(ViewAnimationUtils.createAnimator(separator,
                            ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                } else {
                    // Any other state gets no fade-in step, and the queue returns with only two
                    // batches.
                    return transitions;
                }
            }
            transitions.offer(new AnimationBatch(animators3, getStepListener(animators, 2)));
            return transitions;
        }

        /**
         * Builds two steps: fade the content and settings view out, then shrink the main container
         * to the space left below the top offset, the settings view and the auction area.
         */
        public Queue createCompactTransitions(List animators) {
            Queue transitions = new LinkedList();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animators1.add(ViewAnimationUtils.createAnimator(getMenuSettings(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitions.offer(new AnimationBatch(animators1, getStepListener(animators, 0)));
            List animators2 = new ArrayList();
            // Example: maxHeight 1200, topOffset 100, settings 300 and auction 50 give a main
            // container height of 750.
            int height = maxHeight - topOffset - getMenuSettings().getViewOriginalHeight() - getAuctionHeight();
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(), height, 150));
            animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getCrewTypesContainer().getMeasuredHeight(), getMenuSettings().getViewOriginalHeight(), 150));
            // The menu-callbacks view animates from the crew-types container's measured height,
            // not its own, to the settings view's original height.
            animators2.add(ViewAnimationUtils.createAnimator(getMenuCallbacks(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getCrewTypesContainer().getMeasuredHeight(), getMenuSettings().getViewOriginalHeight(), 150));
            transitions.offer(new AnimationBatch(animators2, getStepListener(animators, 1)));
            return transitions;
        }

        /**
         * Builds two steps: fade out the main, bottom and crew-types content, then grow the main
         * container to maxHeight while the bottom container, and with the new layout the
         * crew-types container, collapse to zero.
         */
        public Queue createBasicTransitions(List animators) {
            Queue transitions = new LinkedList();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animators1.add(ViewAnimationUtils.createAnimator(getBottomContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animators1.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitions.offer(new AnimationBatch(animators1, getStepListener(animators, 0)));
            List animators2 = new ArrayList();
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getHeight(),
                    maxHeight, 150));
            if (isNewLayoutEnabled()) {
                animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getCrewTypesContainer().getHeight(), 0, 150));
            }
            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getBottomContainer().getHeight(), 0, 150));
            transitions.offer(new AnimationBatch(animators2, getStepListener(animators, 1)));
            return transitions;
        }
    }
}
