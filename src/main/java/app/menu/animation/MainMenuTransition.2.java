package app.menu.animation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewTypeView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;

import order.OrderManager2;

import crew_type.CrewTypeManager;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

/**
 * Drives the main menu's expand, collapse and show transitions as queues of animation batches; the
 * fields hold the views the batches resize and fade, and state picks per-screen branches.
 */
public class MainMenuTransition extends BaseAnimationHelper {

    private final ViewGroup contentGroup;
    private final ViewGroup contentGroup2;
    private final MainMenuView2 menuView;
    private final MenuSelectCrewTypeView header;
    private final PaymentTabsView menuPresenter;
    private final ViewGroup buttonsGroup;
    private final View bottomSeparator;
    private final ViewGroup footerGroup;
    private final ExpandAnimations builder;
    private View bottomView;
    /**
     * Starts as NOTHING_SELECTED, so the SHOW_STOPS_LIST and BUS_SELECTED branches below stay off
     * until the state is changed.
     */
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    // Builds the queued animation batches for the menu's state transitions.
    private class ExpandAnimations {
        /**
         * Each builder returns a FIFO queue of batches in run order: fade content out, then resize
         * containers, then (in most builders) fade new content in. Batch i takes the entry at
         * index i of animations through getAnimationAt.
         */
        private Queue buildShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            // The first batch fades out the first child of the main container, the first child of
            // the crew types container and the whole menu view before any height changes, so
            // nothing is seen mid-resize.
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            // Each resize starts from the current measured height, so the views must already be
            // measured when this runs. The main container grows to fill the space below the
            // header: for height 1000 and headerHeight 120 it ends at 880.
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight(), height - headerHeight, 150));
            // Crew types and bottom containers collapse to 0 in the same batch, which gives their
            // space to the main container.
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this).getMeasuredHeight(),
                    0, 150));
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getBottomContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getBottomContainer(MainMenuTransition.this).getMeasuredHeight(), 0,
                    150));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            return transition;
        }

        /**
         * Several steps depend on the crew type sort flag, the new-layout flag, crew visibility
         * and the current screen state. All of them are read while the queue is built, so a later
         * change does not alter a queue already returned.
         */
        private Queue buildFullShowTransition(List animations) {
            Queue transition = new LinkedList();
            boolean sortEnabled = CrewTypeManager.getInstance().isEnabled();
            boolean newLayoutEnabled = MainMenuTransition.this.isNewLayoutEnabled();

            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            // The menu settings fade is added only when crew types are visible, matching the crew
            // container collapse in the next batch.
            if (MainMenuTransition.this.isCrewVisible()) {
                prepare.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getMenuSettings(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1, 0, 150));
            }
            // With sorting enabled the whole menu view fades; otherwise only its additional button
            // group fades, and the rest of the menu stays visible.
            prepare.add(ViewAnimationUtils.createAnimator(
                    sortEnabled ? MainMenuTransition.getMainMenuView(MainMenuTransition.this) :
                            MainMenuTransition.getMainMenuView(MainMenuTransition.this).getAdditionalGroup(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));

            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();

            View buttonGroup = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getAdditionalGroup();
            int topCornerRadius = 0;
            View separator = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getBottomSeparator();
            // This is a fixed dimension rather than a measured one, so the button group collapse
            // starts from an approximate height and not from the group's real size.
            int approximateButtonsHeight = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int corner = (int) resources.getDimension(R.dimen.medium_margin);
            // The top corner radius is non-zero only on the stops list screen. It is then both the
            // draggable container's start height and an extra amount added to the main container's
            // start height.
            if (MainMenuTransition.getState(MainMenuTransition.this) == OrderScreen.SHOW_STOPS_LIST) {
                topCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            }

            if (MainMenuTransition.getState(MainMenuTransition.this) == OrderScreen.SHOW_STOPS_LIST) {
                animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getDraggableContainer(MainMenuTransition.this), ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        topCornerRadius, 0, 150));
            }
            // Target is the space below the header plus a medium margin, less the expanded height.
            // For height 1000, headerHeight 120, corner 16 and expanded height 200, that is 1000 -
            // 120 + 16 - 200 = 696.
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight() + topCornerRadius,
                    height - headerHeight + corner - getExpandedHeight(), 150));
            if (MainMenuTransition.this.isCrewVisible()) {
                animate.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this).getMeasuredHeight(), 0, 150));
            }
            animate.add(ViewAnimationUtils.createAnimator(
                    buttonGroup,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, approximateButtonsHeight, 0, 150));
            // On the new layout, the bottom container and the menu view both animate to the
            // expanded height. The bottom container starts from its measured height minus a nano
            // margin.
            if (newLayoutEnabled) {
                animate.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getBottomContainer(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getBottomContainer(MainMenuTransition.this).getMeasuredHeight() - (int) resources.getDimension(R.dimen.nano_margin),
                        getExpandedHeight(), 150));
                // The menu view's start height is read from the bottom container, not from the
                // menu view itself.
                animate.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getBottomContainer(MainMenuTransition.this).getMeasuredHeight(), getExpandedHeight(), 150));
            }
            // The separator grows from 0 to the corner radius dimension in the resize batch and
            // becomes visible only in the fade batch.
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, 150));
            // In BUS_SELECTED these use getHeight() rather than getMeasuredHeight(), so they start
            // from the laid-out size. If the new layout is also on, the same two views get a
            // second height animator in this batch.
            if (MainMenuTransition.getState(MainMenuTransition.this) == OrderScreen.BUS_SELECTED) {
                animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getBottomContainer(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getBottomContainer(MainMenuTransition.this).getHeight(), getExpandedHeight(), 150));
                animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getMainMenuView(MainMenuTransition.this).getHeight(), getExpandedHeight(), 150));
            }

            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            // The menu view fades back in only for BUS_SELECTED, because the earlier batch already
            // faded it out. In other states it stays hidden after the first batch when sorting is
            // enabled.
            if (MainMenuTransition.getState(MainMenuTransition.this) == OrderScreen.BUS_SELECTED) {
                fade.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1, 150));
            }
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * Only the main container's first child fades out first. The menu view is faded in at the
         * end without an earlier fade-out.
         */
        private Queue buildCompactShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            View separator = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getBottomSeparator();
            int corner = (int) resources.getDimension(R.dimen.normal_margin);
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int auctionsButtonHeight = (int) resources.getDimension(R.dimen.auction_view_height);
            // The main container shrinks by the space the bottom container will take. The two
            // targets always add up to height - headerHeight. For example, height 1000, header
            // 120, margin 16, auction 48 and radius 24 give 792 for the main container and 88 for
            // the bottom container.
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight(),
                    height - headerHeight - corner - auctionsButtonHeight - defaultTroubleHeight, 150));
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, 150));
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getBottomContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    0, corner + auctionsButtonHeight + defaultTroubleHeight, 150));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            fade.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * Fades the same three views as the plain show transition, then sizes the main container
         * around the bottom container and, on the new layout, the button group.
         */
        private Queue buildExtendedShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            View buttonGroup = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getAdditionalGroup();
            // The larger of the measured group height and the menu view's reported buttons height
            // is used, so a group not yet measured (height 0) still gets a usable value.
            int buttonsHeight = Math.max(buttonGroup.getMeasuredHeight(), MainMenuTransition.getMainMenuView(MainMenuTransition.this).getButtonsViewHeight());
            View separator = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getBottomSeparator();
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The subtracted corner radius applies only when payment is enabled or the new layout
            // is on. The added part is buttonsHeight on the new layout and the radius otherwise.
            // With payment off on the old layout the two cancel, except that one radius is added.
            int expand = OrderManager2.getInstance().isPaymentEnabled() || isNewLayoutEnabled() ? defaultTroubleHeight : 0;
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight(),
                    height - headerHeight - MainMenuTransition.getBottomContainer(MainMenuTransition.this).getMeasuredHeight() - expand
                            + (isNewLayoutEnabled() ? buttonsHeight : defaultTroubleHeight), 150));
            // The button group collapses from buttonsHeight to 0, and that height goes back to the
            // main container in the target above.
            if (isNewLayoutEnabled()) {
                animate.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, buttonsHeight, 0, 150));
            }
            if (MainMenuTransition.this.isCrewVisible()) {
                animate.add(ViewAnimationUtils.createAnimator(
                        MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getCrewTypesContainer(MainMenuTransition.this).getMeasuredHeight(), 0,
                        150));
            }
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, 150));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            // The main container's first child faded out in the first batch and is faded back in
            // here, unlike in the full and compact transitions.
            fade.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            fade.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * These static entry points only forward to a builder. Their names do not always match the
         * method they call, so check the target before changing one.
         */
        static Queue queueHide(ExpandAnimations builder, List animations) {
            return builder.buildHideTransition(animations);
        }

        static Queue queueCollapse(ExpandAnimations builder, List animations) {
            return builder.buildCollapseTransition(animations);
        }

        static Queue queueSlide(ExpandAnimations builder, List animations) {
            return builder.buildOpenSteps(animations);
        }

        static Queue queueOpen(ExpandAnimations builder, List animations) {
            return builder.buildSwitchSteps(animations);
        }

        static Queue queueClose(ExpandAnimations builder, List animations) {
            return builder.buildBusSteps(animations);
        }

        static Queue queueFade(ExpandAnimations builder, List animations) {
            return builder.buildFullSteps(animations);
        }

        static Queue queueStops(ExpandAnimations builder, List animations) {
            return builder.buildMainAnimations(animations);
        }

        static Queue queueShow(ExpandAnimations builder, List animations) {
            return builder.buildShowTransition(animations);
        }

        static Queue queueFullShow(ExpandAnimations builder, List animations) {
            return builder.buildFullShowTransition(animations);
        }

        static Queue queueCompactShow(ExpandAnimations builder, List animations) {
            return builder.buildCompactShowTransition(animations);
        }

        static Queue queueExtendedShow(ExpandAnimations builder, List animations) {
            return builder.buildExtendedShowTransition(animations);
        }

        /**
         * The bottom container is sized to the menu view's measured height, and the main container
         * shrinks by that same amount. Total height stays the same over the resize.
         */
        private Queue buildHideTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            int buttonsHeight = ViewAnimationUtils.measureHeight(MainMenuTransition.getMainMenuView(MainMenuTransition.this));
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight(),
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight() - buttonsHeight, 150));
            // This runs when the queue is built, not when the batch plays, so the bottom container
            // is collapsed at once. The animator then grows it from 0.
            ViewAnimationUtils.hideHeight(MainMenuTransition.getBottomContainer(MainMenuTransition.this));
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getBottomContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, ViewAnimationUtils.measureHeight(MainMenuTransition.getMainMenuView(MainMenuTransition.this)), 150));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            fade.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this).getBottomSeparator(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            fade.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 150));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        private Queue buildCollapseTransition(List animations) {
            Queue transition = new LinkedList();
            View separatorA = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getBottomSeparator();
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The dimension read here is discarded, so the stops list state does not change this
            // transition.
            if (MainMenuTransition.getState(MainMenuTransition.this) == OrderScreen.SHOW_STOPS_LIST) {
                resources.getDimension(R.dimen.main_screen_default_corner_radius);
            }
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this).getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, 150));
            View buttonGroup = MainMenuTransition.getMainMenuView(MainMenuTransition.this).getAdditionalGroup();
            // The button group fades out only on the new layout, where the next batch resizes it.
            if (isNewLayoutEnabled()) {
                prepare.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1,
                        0, 150));
            }
            // The separator gets a fade-out only when it is GONE.
            if (separatorA.getVisibility() == View.GONE) {
                prepare.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1,
                        0, 150));
            }
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            int yOffset = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
            // Without the new layout the start and target heights are equal, so the main
            // container's animator does not change its size.
            animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainContainer(MainMenuTransition.this),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight(),
                    MainMenuTransition.getMainContainer(MainMenuTransition.this).getMeasuredHeight() - (isNewLayoutEnabled()
                            ? yOffset : 0),
                    150));
            // On the new layout, the height taken from the main container (yOffset) goes to the
            // button group. The separator collapses, and the menu view grows by yOffset less the
            // separator's radius.
            if (isNewLayoutEnabled()) {
                animate.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, defaultTroubleHeight,
                        0, 150));
                animate.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, yOffset, 150));
                animate.add(ViewAnimationUtils.createAnimator(MainMenuTransition.getMainMenuView(MainMenuTransition.this),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        MainMenuTransition.getMainMenuView(MainMenuTransition.this).getMeasuredHeight(),
                        MainMenuTransition.getMainMenuView(MainMenuTransition.this).getMeasuredHeight()
                                + yOffset - defaultTroubleHeight, 150));
            }
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            // The fade batch exists only on the new layout, so the queue has two batches otherwise
            // and animations index 2 is never read.
            if (isNewLayoutEnabled()) {
                List fade = new ArrayList();
                fade.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1,
                        150));
                fade.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1,
                        150));
                transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            }
            return transition;
        }
    }
}
