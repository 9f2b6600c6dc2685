package app.menu.animation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;

import app.order.OrderController;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import crew.CrewTypeManager;

import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.HEIGHT;

/**
 * Abstraction for animating transitions in main menu
 * based on changes in {@link OrderScreen}
 */

public class MainMenuTransition extends BaseAnimationHelper {
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    private final View draggableView;

    private final ViewGroup mainContainer;
    private final ViewGroup crewTypesContainer;
    private final ViewGroup bottomContainer;
    private final ViewGroup footerContainer;

    private final MainMenuView mainMenuView;

    private final PaymentTabsView paymentTabsView;

    private class InputAnimations {
        /**
         * Builds the batches for opening input: first fade out contents, then resize containers,
         * then, with a crew group link, fade the separator back in. Each batch takes the animation
         * at its index in the list.
         */
        public Queue<AnimationBatch> buildOpenAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, 150));
            // With a crew group link the bottom child stays visible and only the separator fades;
            // the separator is faded back in by the third batch.
            animators.add(ViewAnimationUtils.createAnimator(!hasCrewGroupLink() ? bottomContainer.getChildAt(0) :
                    mainMenuView.getBottomSeparator(), ALPHA, 1, 0, 150));
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            // Starting height is at least dragHeight, so a container measured smaller than the
            // drag area does not jump down first. The target leaves room for the expanded bottom
            // only when a crew group link shows it.
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    Math.max(dragHeight, mainContainer.getMeasuredHeight()),
                            height - (hasCrewGroupLink() ? getExpandedHeight() : 0), 150));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, 150));

            final View separator = mainMenuView.getBottomSeparator();
            // Without a crew group link the bottom container collapses; with one, it is grown only
            // when it has no child and the order feature is on, so an existing child keeps its
            // height.
            if (!hasCrewGroupLink())
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, getExpandedHeight(), 0, 150));
            else if (bottomContainer.getChildAt(0) == null && OrderController.getInstance().isFeatureOn()) {
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, 0, getExpandedHeight(), 150));

                final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
                // The separator is raised to the corner radius only when shorter, so a taller
                // separator is never shrunk.
                if (separator.getHeight() < cornerRadius) {
                    animators.add(ViewAnimationUtils.createAnimator(separator,
                            HEIGHT, separator.getHeight(), cornerRadius, 150));
                }
            }
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            // The third batch exists only with a crew group link, so callers may get two or three
            // batches; the animations list is indexed to match.
            if (hasCrewGroupLink()) {
                animators = new ArrayList<>();
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, 150));

                batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));
            }

            return batches;
        }

        /**
         * Builds the fold sequence: fade out contents and the whole menu view, then give
         * mainContainer the full height and collapse the rest.
         */
        public Queue<AnimationBatch> buildFoldAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(mainMenuView, ALPHA, 1, 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    Math.max(dragHeight, mainContainer.getMeasuredHeight()), height, 150));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, 150));
            // Only a bottom container that is currently taller than zero is animated, so an
            // already collapsed one gets no zero-to-zero animator.
            if (bottomContainer.getHeight() > 0)
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, bottomContainer.getHeight(), 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            return batches;
        }

        /**
         * Builds the selection sequence: fade out container contents and the separator, then
         * resize by the current state. The crew container is always collapsed in the second batch.
         */
        public Queue<AnimationBatch> buildSelectionAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            final boolean isPreOrderEnabled = isPreOrderEnabled();
            final int slideOffset = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // A long selection needs pre-order on, crew shown, no active crew type, and one of
            // three selecting screens; only then are corner offsets applied.
            final boolean isLongSelection = isPreOrderEnabled && !crewHidden
                    && !CrewTypeManager.getInstance().isActive(true)
                    && (state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || state == OrderScreen.SELECTING_PRE_ORDER_TIME
                        || state == OrderScreen.SELECTING_REQUIREMENTS);
            // On a long selection the main container grows by the corner radius taken from the views below
            final int cornerOffset = isLongSelection ? cornerRadius : 0;

            animators = new ArrayList<>();
            // With nothing selected the main container fills the height less header, slide offset,
            // footer button and normal margin, plus a nano margin.
            if (state == OrderScreen.NOTHING_SELECTED) {
                final int targetHeight = height - headerHeight - slideOffset
                        - (int) resources.getDimension(R.dimen.footer_button_main_screen_height)
                        - (int) resources.getDimension(R.dimen.normal_margin)
                        + (int) resources.getDimension(R.dimen.nano_margin);
                animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                        mainContainer.getMeasuredHeight(), targetHeight, 150));
                if (isCrewVisible())
                    animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                            crewTypesContainer.getMeasuredHeight(), 0, 150));
            } else
                animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                        mainContainer.getMeasuredHeight(),
                        mainContainer.getMeasuredHeight()
                                + crewTypesContainer.getMeasuredHeight() + cornerOffset, 150));
            // This runs in every state, so with nothing selected and crew visible the crew
            // container gets two animators to the same target.
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                    crewTypesContainer.getMeasuredHeight(), 0, 150));

            if (isLongSelection) {
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                        bottomContainer.getMeasuredHeight(),
                        bottomContainer.getMeasuredHeight() - cornerRadius, 150));
                animators.add(ViewAnimationUtils.createAnimator(mainMenuView, HEIGHT,
                        mainMenuView.getMeasuredHeight(),
                        mainMenuView.getMeasuredHeight() - cornerRadius, 150));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            return batches;
        }

        /**
         * Builds the pre-order sequence: fade out main content, reveal the draggable view by the
         * corner radius while shrinking the main container to slideOffset, then an empty third
         * batch that keeps the batch count at three.
         */
        public Queue<AnimationBatch> buildPreOrderAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topOffset = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            animators.add(ViewAnimationUtils.createAnimator(draggableView, HEIGHT, 0,
                    topOffset, 150));
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(), slideOffset, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }

        /**
         * Builds the footer sequence: fade out all three container contents, resize so the bottom
         * container gets the expanded height and the main container the rest, then fade the menu
         * view back in.
         */
        public Queue<AnimationBatch> buildFooterAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ALPHA,
                    1, 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topMargin = (int) resources.getDimension(R.dimen.medium_margin);
            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight + topMargin - getExpandedHeight(), 150));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                    crewTypesContainer.getMeasuredHeight(), 0, 150));
            animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                    bottomContainer.getMeasuredHeight(), getExpandedHeight(), 150));
            animators.add(ViewAnimationUtils.createAnimator(mainMenuView, HEIGHT,
                    bottomContainer.getMeasuredHeight(), getExpandedHeight(), 150));
            if (separator.getHeight() < cornerRadius)
                animators.add(ViewAnimationUtils.createAnimator(separator, HEIGHT,
                        0, cornerRadius, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainMenuView, ALPHA, 0, 1, 150));
            // The separator fades in only when not already fully opaque, avoiding a visible blink
            // from 0.
            if (separator.getAlpha() != 1)
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }

        /**
         * Builds the collapse sequence; crew visibility is read once so both batches agree even if
         * it changes between them.
         */
        public Queue<AnimationBatch> buildCollapseAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            final boolean showCrewTypes = isCrewVisible();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));
            if (showCrewTypes) {
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, 150));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topMargin = (int) resources.getDimension(R.dimen.medium_margin);
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight + topMargin - getExpandedHeight(), 150));
            if (showCrewTypes) {
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, 150));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            final View separator = mainMenuView.getBottomSeparator();
            // The separator fade-in batch is added only when the separator is not fully shown, so
            // the queue may hold two or three batches.
            if (separator.getAlpha() < 1) {
                animators = new ArrayList<>();
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, 150));

                batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));
            }

            return batches;
        }

        /**
         * Builds the sequence that brings the menu view back: the main container shrinks to leave
         * room for the measured menu height, plus a small margin.
         */
        public Queue<AnimationBatch> buildHideAnimations2(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final View separator = mainMenuView.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int menuHeight = ViewAnimationUtils.measureHeight(mainMenuView);
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight - menuHeight +
                            (int) context.getResources().getDimension(R.dimen.small_margin), 150));
            // The bottom container is grown to the menu height only when it is fully collapsed;
            // otherwise its current height stays.
            if (bottomContainer.getHeight() == 0)
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                        0, menuHeight, 150));
            animators.add(ViewAnimationUtils.createAnimator(separator, HEIGHT,
                    0, cornerRadius, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, 150));
            animators.add(ViewAnimationUtils.createAnimator(mainMenuView, ALPHA, 0, 1, 150));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }
    }
}
