package app.menu.animation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;
import address.model.OrderScreen;

/**
 * An animation helper used to prepare and build steps
 * of the main menu transition between states.
 */
public class MainMenuTransition extends BaseAnimationHelper {

    /**
     * Shared duration, in milliseconds, for every animator in every step.
     */
    private static final int ANIMATION_DURATION = 150;

    /**
     * Current state of the main menu.
     */
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    private final ViewGroup rootContainer;

    private final BottomPanelView mainMenuView;

    private final PaymentTabsView paymentTabsView;

    private final CrewTypesView crewTypesView;

    private final PrimaryAnimations primaryAnimations;

    private final InputAnimations secondaryAnimations;

    private final CompactAnimations compactAnimations;

    private class InputAnimations {
        /**
         * Prepares a set of steps that fades out the contents and then collapses the containers.
         *
         * @return A queue of prepared steps.
         */
        public Queue createCompactSteps(List properties) {
            // Steps are queued in the order they run. Each batch presumably starts only after the
            // previous one ends.
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            // The crew list content is faded only while it is visible. The container height is
            // still animated to zero in the next step either way.
            if (isCrewVisible()) {
                firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            // Each step is paired with the property at the same index, so the properties list
            // needs at least as many entries as there are steps: two here, three in the three-step
            // builders.
            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // Measured heights are read while these steps are being built, not when they run. The
            // views should therefore be laid out before this is called.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(), height - headerHeight, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            return steps;
        }

        public Queue createFullTransitions(List properties) {
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final int transitionCompensation = (int) resources.getDimension(R.dimen.medium_margin);

            // The medium margin is added back to the main container target. Apart from this, the
            // height is the same as the compact target.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(), height - headerHeight + transitionCompensation, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            // The menu view's start height is read from the bottom container's measurement, not
            // from its own.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            return steps;
        }

        /**
         * Prepares a set of steps for animating basic transition:
         * fade out, resize to the expanded height and fade in the menu again.
         *
         * @return A queue of prepared steps.
         */
        public Queue createBasicTransitions(List properties) {
            Queue steps = new LinkedList();

            // The separator is faded out first, grown to the corner radius while hidden, then
            // faded back in during the last step.
            final View separator = mainMenuView.getBottomSeparator();
            final int toolbarSeparatorBounds = (int) resources.getDimension(R.dimen.medium_margin);
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // The main container target leaves room for the header and the expanded bottom height.
            // It adds the medium margin back, so it ends that margin taller than the bare
            // difference.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    height - headerHeight - getExpandedHeight() + toolbarSeparatorBounds, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainMenuView.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            // The separator starts at zero height regardless of its current measured height.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            // Only the menu view and the separator fade back in. The container children faded in
            // the first step are not restored here.
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

        /**
         * @param properties Properties describing certain sequence of animations.
         * @return A queue of prepared steps.
         */
        public Queue buildCollapseAnimations(List properties) {
            // Delegates to the shared transition builder in the base helper.
            return buildTransitionSteps(properties);
        }

    }

    private class CompactAnimations {

        /**
         * @return A queue of prepared steps.
         */
        private Queue buildPlainSteps(List properties) {
            // Plain steps are built by the input animations helper.
            return secondaryAnimations.createPlainSteps(properties);
        }

        /**
         * Prepares a set of steps for animating transitions to the selecting states.
         *
         * @return A queue of prepared steps.
         */
        private Queue buildSelectingSteps(List properties) {
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            // The additional group is faded only in the special-transport selecting state, where
            // it is also collapsed in the next step.
            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            // Target height for the main container is the full height minus the header and the
            // bottom container. In the special-transport selecting state, the separator's corner
            // radius is subtracted and the additional group's measured height is added back. Both
            // terms use the same state check, so they apply together or not at all.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    height - headerHeight - bottomContainer.getMeasuredHeight()
                            - (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? cornerRadiusDimension : 0)
                            + (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? mainMenuView.getAdditionalGroup().getMeasuredHeight() : 0), ANIMATION_DURATION));

            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, mainMenuView.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));
            }

            // The crew container collapses only when it is visible, unlike in the other
            // transitions, which always animate it.
            if (isCrewVisible()) {
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            // The main content and the menu fade back in once the resize finishes. The crew list
            // content stays hidden.
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

        /**
         * @return A queue of prepared steps.
         */
        private Queue buildFallbackSteps(List properties) {
            // The fallback reuses the compact steps: fade out, then collapse.
            return secondaryAnimations.createCompactSteps(properties);
        }

        /**
         * Prepares a set of steps that hides the additional group and the header view.
         *
         * @return A queue of prepared steps.
         */
        public Queue buildDefaultSteps(List properties) {
            Queue steps = new LinkedList();

            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // The main container grows by the additional group's measured height and the main
            // corner radius, less the small margin and the separator's corner radius. In this step
            // the additional group shrinks to zero, the header shrinks from the main corner
            // radius, and the separator grows to the corner radius.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + mainMenuView.getAdditionalGroup().getMeasuredHeight() + mainCornerRadius
                            - (int) resources.getDimension(R.dimen.small_margin)
                            - cornerRadiusDimension, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, mainMenuView.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));

            // The header starts from the main corner radius instead of its measured height. This
            // assumes the header is exactly that tall when this transition begins.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainCornerRadius, 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            // The last step only restores the separator. The additional group and the header stay
            // hidden.
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

        /**
         * Prepares a set of steps that expands the additional group of the main menu.
         *
         * @return A queue of prepared steps.
         */
        public Queue buildAddingSteps(List properties) {
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            final View separator = mainMenuView.getBottomSeparator();
            final int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int additionalCompensation = (int) resources.getDimension(R.dimen.small_margin);

            // The main container's target is computed from its current height plus the separator's
            // corner radius, minus the measured height of the additional group. In the
            // adding-special-transport state, the header's corner radius is also subtracted and
            // the small margin added, matching the header growth added below.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + cornerRadiusDimension
                            - (state == OrderScreen.ADDING_SPECIAL_TRANSPORT ? mainCornerRadius : 0)
                            + (state != OrderScreen.ADDING_SPECIAL_TRANSPORT ? 0 : additionalCompensation)
                            - ViewAnimationUtils.measureHeight(mainMenuView.getAdditionalGroup()), ANIMATION_DURATION));
            // The additional group grows from zero to its measured height. The end value comes
            // from ViewAnimationUtils.measureHeight rather than getMeasuredHeight, and the same
            // call is used in the main container's target above, so the two animations are sized
            // from the same source.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, ViewAnimationUtils.measureHeight(mainMenuView.getAdditionalGroup()), ANIMATION_DURATION));
            // The separator shrinks from the corner radius to zero as the additional group takes
            // its place. This is the reverse of the removing transition.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, cornerRadiusDimension, 0, ANIMATION_DURATION));

            // The header is restored only when adding special transport. Its end height equals the
            // radius subtracted from the main container target above, so the two changes cancel
            // out.
            if (state == OrderScreen.ADDING_SPECIAL_TRANSPORT) {
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, mainCornerRadius, ANIMATION_DURATION));
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            return steps;
        }

        /**
         * Prepares a set of steps that collapses the additional group of the main menu.
         *
         * @return A queue of prepared steps.
         */
        public Queue buildRemovingSteps(List properties) {
            Queue steps = new LinkedList();

            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // The main container takes over the additional group's height, less the separator's
            // corner radius. For example, a 400 px container, a 120 px group and a 16 px radius
            // give 504 px.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + mainMenuView.getAdditionalGroup().getMeasuredHeight() - cornerRadiusDimension, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainMenuView.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, mainMenuView.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));
            // The separator grows back to the corner radius to close the gap left by the collapsed
            // group.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

    }

}
