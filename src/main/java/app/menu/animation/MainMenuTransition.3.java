package app.menu.animation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;
import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.createAnimator;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.HEIGHT;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.MARGIN_BOTTOM;

// This file is one part of the MainMenuTransition class. It holds the ExpandAnimations inner class,
// which builds the animation queues for the menu's open, switch, bus, full, compact and main steps.
// Members declared in other parts and used here:
//   public int getExpandedHeight()
//   public boolean isCrewVisible()
//   public boolean shouldShowBottomPanel()
//   public boolean isNewLayoutEnabled()
//   private Queue buildSuggestedAnimations(List list)
//   public Queue buildFoldAnimations(List list)
//   private Queue buildPreOrderAnimations(List list)
public class MainMenuTransition extends BaseAnimationHelper {

    private View overlayView;
    private final PaymentTabsView menuPresenter;
    private final View bottomSeparator;
    private final CrewTypesView header;
    private final BottomPanelView buttons;
    private final ViewGroup contentGroup2;
    private final ViewGroup buttonsGroup;
    private final ExpandAnimations builder;

    private OrderScreen state = OrderScreen.NOTHING_SELECTED;
    private int savedOffset;

    /**
     * Builds the step queues for each menu transition. Every builder returns a FIFO queue of
     * AnimationBatch objects, and batch i takes the callback from getAnimationAt(animations, i),
     * so the order of offer calls is the playback order.
     */
    private class ExpandAnimations {
        private Queue buildOpenSteps(List animations) {
            Queue steps = new LinkedList();

            //hide main content and the bottom separator
            List firstHideAnimations = new ArrayList();
            View view = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();

            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            firstHideAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            firstHideAnimations.add(createAnimator(bottomSeparator, ALPHA, 1, 0, 150));
            steps.offer(new AnimationBatch(firstHideAnimations, getAnimationAt(animations, 0)));


            //resize main container, additional group and separator
            List overListAnimation = new ArrayList();
            // Target height is the screen height minus the header, the smallest margin, the bottom
            // container and the buttons view, plus one corner radius. The radius is added back
            // because the separator shrinks from radius to 0 in the same batch. For example, 1920
            // - 200 - 8 - 300 - 120 + 24 gives 1316.
            int toHeight = height - headerHeight - (int) resources.getDimension(R.dimen.smallest_margin) - getBottomContainer().getMeasuredHeight() - buttonsViewHeight + radius;
            overListAnimation.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), toHeight, 150));
            // The additional group opens from 0 to the buttons view height, while the separator
            // gives up its radius height below.
            overListAnimation.add(createAnimator(view, HEIGHT, 0,  buttonsViewHeight, 150));
            overListAnimation.add(createAnimator(bottomSeparator, HEIGHT, radius, 0, 150));
            steps.offer(new AnimationBatch(overListAnimation, getAnimationAt(animations, 1)));

            // A third, fade-in batch is queued only for these four screens. In any other state the
            // queue holds two batches and index 2 of the animations list is not used.
            if (state == OrderScreen.ADDING_COMMENT
                    || state == OrderScreen.ADDING_PHONE
                    || state == OrderScreen.CODE_INPUT
                    || state == OrderScreen.BONUS_SELECT) {
                List showFinalAnimation = new ArrayList();
                showFinalAnimation.add(createAnimator(view, ALPHA, 0,  1, 150));
                steps.offer(new AnimationBatch(showFinalAnimation, getAnimationAt(animations, 2)));
            }
            return steps;
        }

        private Queue buildSwitchSteps(List animations) {
            Queue steps = new LinkedList();

            //hide content
            List firstHideAnimations = new ArrayList();
            firstHideAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            if (isNewLayoutEnabled()) {
                firstHideAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, 150));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();

            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            firstHideAnimations.add(createAnimator(bottomSeparator, ALPHA, 1, 0, 150));
            steps.offer(new AnimationBatch(firstHideAnimations, getAnimationAt(animations, 0)));


            // split
            List splitAnimations = new ArrayList();
            View view = getMainMenuView().getAdditionalGroup();
            // Use the larger of the group's measured height and the buttons view height. The main
            // container starts from its height plus this value, so the split visually removes that
            // space from it.
            int toHeight =  Math.max(view.getMeasuredHeight(), getMainMenuView().getButtonsViewHeight());
            int finalHeight = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int margin = (int) context.getResources().getDimension(R.dimen.micro_margin);
            int measuredHeight = Math.max(getCrewTypesContainer().getMeasuredHeight(), measureHeight(getMenuSettings()));
            // Every term except the bottom container depends on isCrewVisible(). With crew visible
            // the result is height - header - crew/settings height - corner radius + micro margin.
            // Without it, the result is height - header - bottom container.
            int bottom = (height - headerHeight - (isCrewVisible() ? 0 : getBottomContainer().getMeasuredHeight()) - (isCrewVisible() ? measuredHeight : 0) - (isCrewVisible() ? finalHeight : 0) + (isCrewVisible() ?  margin : 0));
            // The start value is measured height + toHeight, not the current height, so the
            // container jumps first and then shrinks to bottom.
            splitAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight() + toHeight, bottom, 150));
            splitAnimations.add(createAnimator(bottomSeparator, HEIGHT, 0, radius, 150));
            if (isNewLayoutEnabled()) {
                // The additional group is resized only in the new layout. In the old one it is
                // still faded in by the next batch.
                splitAnimations.add(createAnimator(view, HEIGHT, 0, toHeight, 150));
            }
            steps.offer(new AnimationBatch(splitAnimations, getAnimationAt(animations, 1)));


            //show the separator and the additional group
            List secondShowAnimations = new ArrayList();
            // Both views were hidden in batch 0 (the group only in the new layout), so they must
            // fade back in after the resize.
            secondShowAnimations.add(createAnimator(bottomSeparator, ALPHA, 0, 1, 150));
            secondShowAnimations.add(createAnimator(view, ALPHA, 0, 1, 150));

            steps.offer(new AnimationBatch(secondShowAnimations, getAnimationAt(animations, 2)));
            return steps;
        }

        private Queue buildBusSteps(List animations) {
            Queue steps = new LinkedList();

            // hide content
            List showStepAnimations = new ArrayList();
            showStepAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

            // The crew panel is faded only when it is shown. Otherwise getChildAt(0) of a hidden
            // container would be animated to no effect.
            if (isCrewVisible()) {
                View crewPanel = getCrewTypesContainer().getChildAt(0);
                showStepAnimations.add(createAnimator(crewPanel, ALPHA, 1, 0, 150));
            }
            steps.offer(new AnimationBatch(showStepAnimations, getAnimationAt(animations, 0)));


            //resize containers
            List hideStepAnimations = new ArrayList();

            int finalHeight = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int margin = (int) context.getResources().getDimension(R.dimen.micro_margin);

            int measuredHeight = Math.max(getCrewTypesContainer().getMeasuredHeight(), measureHeight(getMenuSettings()));
            // Same shape as the switch calculation, but with crew visible it also subtracts the
            // top bond margin and uses the crew/settings height in place of the bottom container.
            int bottom = (height - headerHeight ) - (isCrewVisible() ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0) -  (isCrewVisible() ? measuredHeight : getBottomContainer().getMeasuredHeight()) -  (isCrewVisible() ? finalHeight : 0) + (isCrewVisible() ?  margin : 0);
            hideStepAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), bottom, 150));

            //collapse the crew types container
            if (isCrewVisible()) {
                // The crew types container collapses to 0 in the same batch that the main
                // container grows, so the total height stays balanced.
                hideStepAnimations.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
            }

            // Bus steps always produce exactly two batches.
            steps.offer(new AnimationBatch(hideStepAnimations, getAnimationAt(animations, 1)));
            return steps;
        }

        private Queue buildFullSteps(List animations) {
            Queue steps = new LinkedList();


            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // Both flags are read once, so all three batches of this transition agree even if the
            // settings change while the steps are built.
            boolean isBottomPanelVisible = shouldShowBottomPanel();
            boolean newLayoutDesignEnabled = isNewLayoutEnabled();

            //hide draggable views
            List hideIntermidateAnimations = new ArrayList();
            hideIntermidateAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

            // These screens hide the main menu view, and the crew panel too when the bottom panel
            // is shown. The matching fade-ins are in the third batch.
            if (state == OrderScreen.SELECTING_CREW_TYPE
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE) {
                if (isBottomPanelVisible) {
                    hideIntermidateAnimations.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
                }
                hideIntermidateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 1, 0, 150));
            } else if (state == OrderScreen.SELECTING_CREW) {
                hideIntermidateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 1, 0, 150));
            }

            AnimationCallback hideSeparator;
            // The old layout hides the bottom separator. The new layout hides the additional group
            // only for AUCTION. In other new-layout states nothing is hidden here and
            // hideSeparator stays unassigned.
            if (!newLayoutDesignEnabled) {
                hideSeparator = createAnimator(bottomSeparator, ALPHA, 1, 0, 150);
                hideIntermidateAnimations.add(hideSeparator);
            } else if (state == OrderScreen.AUCTION) {
                hideSeparator = createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, 150);
                hideIntermidateAnimations.add(hideSeparator);
            }

            steps.offer(new AnimationBatch(hideIntermidateAnimations, getAnimationAt(animations, 0)));


            //normalize draggable views
            List normalizeAnimations = new ArrayList();
            //main panel height
            normalizeAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getDragHeight(), 150));
            //bottom panel
            if (isBottomPanelVisible) {
                int originalHeight = getMenuSettings().getViewOriginalHeight();

                int measuredHeight = measureHeight(getCrewTypesContainer().getChildAt(0));
                // A bus screen starts from the container's current height. Every other state
                // starts from 0. The target is the larger of the settings' original height and the
                // panel's measured height.
                normalizeAnimations.add(createAnimator(getCrewTypesContainer(), HEIGHT, state != OrderScreen.BUS_SELECTED ? 0 : getCrewTypesContainer().getHeight(), Math.max(originalHeight, measuredHeight), 150));
                // Math.max guards against a negative current height being used as the start value.
                normalizeAnimations.add(createAnimator(getMenuSettings(), HEIGHT,  Math.max(0, getMenuSettings().getHeight()), Math.max(originalHeight, measuredHeight), 150));
            }
            //menu container
            if (state == OrderScreen.SELECTING_CREW_TYPE
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE
                    || state == OrderScreen.BUS_SELECTED
                    || state == OrderScreen.SELECTING_CREW
                    || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    || state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || state == OrderScreen.AUCTION
                    || state == OrderScreen.COMBINED_INFO
                    || state == OrderScreen.BONUS_SELECT
            ) {
                // In the old layout these states add no menu-container resize at all.
                if (isNewLayoutEnabled()) {
                    //additional group menu
                    normalizeAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), HEIGHT,  getMainMenuView().getAdditionalGroup().getHeight(), getMainMenuView().getButtonsViewHeight(), 150));
                    //bottom container with radius
                    normalizeAnimations.add(createAnimator(getBottomContainer(), HEIGHT,  measureHeight(getBottomContainer()), getMainMenuView().getButtonsViewHeight() + getExpandedHeight() - radius, 150));
                    //initial menu view
                    normalizeAnimations.add(createAnimator(getMainMenuView(), HEIGHT,  measureHeight(getBottomContainer()), getMainMenuView().getButtonsViewHeight() + getExpandedHeight() - radius, 150));
                    //remove radius
                    normalizeAnimations.add(createAnimator(bottomSeparator, HEIGHT,  radius, 0, 150));
                }
            } else {   //menu root container
                int topHeight = getTopHeight();
                int bottom = Math.max(measureHeight(getMainMenuView()), getMainMenuView().getHeight());
                // The bottom container grows only when it is shorter than the menu view. It never
                // shrinks here.
                if (topHeight < bottom) {
                    normalizeAnimations.add(createAnimator(getBottomContainer(), HEIGHT, topHeight, bottom, 150));
                }
            }
            // Needs the null check, since the overlay view may be absent. The margin adds up to
            // drag height + original settings height + menu height + normal margin + radius.
            if (state == OrderScreen.BUS_SELECTED && getOverlayView() != null) {
                //for a bus order raise the view by its bottom margin
                ViewGroup.MarginLayoutParams mainMenuMarginLayoutParams = (ViewGroup.MarginLayoutParams)  getOverlayView().getLayoutParams();
                normalizeAnimations.add(createAnimator(getOverlayView(), MARGIN_BOTTOM,  mainMenuMarginLayoutParams.bottomMargin, getDragHeight() + getMenuSettings().getViewOriginalHeight() + measureHeight(getMainMenuView()) + (int) resources.getDimension(R.dimen.normal_margin)+ radius, 150));
            }
            // Same lift as the overlay, applied to the header view, which may also be null.
            if (state == OrderScreen.BUS_SELECTED && getHeaderView() != null) {
                //for a bus order raise the view by its bottom margin
                ViewGroup.MarginLayoutParams mainMenuMarginLayoutParams = (ViewGroup.MarginLayoutParams)  getHeaderView().getLayoutParams();
                normalizeAnimations.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, mainMenuMarginLayoutParams.bottomMargin, getDragHeight() + getMenuSettings().getViewOriginalHeight() + measureHeight(getMainMenuView()) + (int) resources.getDimension(R.dimen.normal_margin)+ radius, 150));
            }



            steps.offer(new AnimationBatch(normalizeAnimations, getAnimationAt(animations, 1)));

            //show draggable views
            List showIntermediateAnimations = new ArrayList();

            if (state == OrderScreen.SELECTING_CREW_TYPE
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE
                    || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    ||  state == OrderScreen.BONUS_SELECT) {
                if (isBottomPanelVisible) {
                    // Fade-ins here run for 300 ms, twice the length of the hide batch.
                    // SELECTING_PAYMENT_OPTIONS and BONUS_SELECT get a fade-in here even though
                    // batch 0 did not hide them.
                    showIntermediateAnimations.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, 300));
                }
                showIntermediateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 0, 1, 300));
            }  else if (state == OrderScreen.SELECTING_CREW) {
                showIntermediateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 0, 1, 300));
            }

            if (state == OrderScreen.SELECTING_CREW && newLayoutDesignEnabled) {
                showIntermediateAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 0, 1, 300));
            }
            if (!newLayoutDesignEnabled) {
                showIntermediateAnimations.add(createAnimator(bottomSeparator, ALPHA, 0, 1, 150));
            }
            if (state == OrderScreen.BUS_SELECTED) {
                showIntermediateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 0, 1, 300));
            }

            // Batch 2 is queued only when it has animations, so a queue of two batches is
            // possible.
            if (!showIntermediateAnimations.isEmpty()) {
                steps.offer(new AnimationBatch(showIntermediateAnimations, getAnimationAt(animations, 2)));
            }

            return steps;
        }


        public Queue buildSuggestedSteps(List animations) {
            return getMainAnimations().buildSuggestedAnimations(animations);
        }

        public Queue buildMainSteps(List animations) {
            return getSecondaryAnimations().buildFoldAnimations(animations);
        }

        public Queue buildSecondarySteps(List animations) {
            return getSecondaryAnimations().buildPreOrderAnimations(animations);
        }

        /**
         * Compact transition: hide the content, then hand the bottom container's height to the
         * main container.
         */
        public Queue buildCompactSteps(List animations) {
            Queue steps = new LinkedList();

            //1 hide main content
            List hideMainContentAnimations = new ArrayList();
            hideMainContentAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));

            hideMainContentAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, 150));
            steps.offer(new AnimationBatch(hideMainContentAnimations, getAnimationAt(animations, 0)));


            //grow the main container, collapse the bottom container and open the corner
            List scaleAnimations = new ArrayList();
            int finalHeight = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // The main container takes over the bottom container's height less one corner radius,
            // because the draggable container grows to that radius. For example, 1200 + 300 - 24
            // gives 1476.
            int toHeight = getMainContainer().getMeasuredHeight() + getBottomContainer().getMeasuredHeight() - finalHeight;
            scaleAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), toHeight, 150));
            scaleAnimations.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, 150));

            // Opens the corner by growing the draggable container from 0 to the corner radius, in
            // the same batch as the resize.
            AnimationCallback hideCornerAnimator = createAnimator(getDraggableContainer(), HEIGHT, 0, finalHeight, 150);
            scaleAnimations.add(hideCornerAnimator);

            steps.offer(new AnimationBatch(scaleAnimations, getAnimationAt(animations, 1)));
            return steps;
        }
    }
}
