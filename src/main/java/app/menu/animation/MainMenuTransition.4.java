package app.menu.animation;

import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.Property.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.Property.HEIGHT;
import static address.model.OrderScreen.ADDING_COMMENT;
import static address.model.OrderScreen.ADDING_PHONE;
import static address.model.OrderScreen.BUS_SELECTED;
import static address.model.OrderScreen.NOTHING_SELECTED;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.model.OrderScreen;
import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

/**
 * Builds queues of AnimationBatch steps for main-menu state changes; each batch pairs its
 * animators with the entry of the given states list at the same index, so a list of states must
 * hold at least as many entries as the method offers batches.
 */
public class MainMenuTransition extends BaseAnimationHelper {

    /**
     * Current screen state; several builders read it through getState() to choose target heights,
     * so it must be set before a queue is built.
     */
    private OrderScreen state = NOTHING_SELECTED;
    private final View rootView;

    private final ViewGroup buttonsGroup;
    private final ViewGroup contentGroup;
    private final ViewGroup footerGroup;

    private final MainMenuView2 mainMenuView;
    private final PaymentTabsView paymentTabsView;

    private final InputAnimations inputAnimations;
    private final CompactAnimations compactAnimations;

    /**
     * Each builder returns a FIFO queue in which a batch of fades comes first and height changes
     * follow, so content is invisible before its container is resized.
     */
    private class ExpandAnimations {

        /**
         * Two steps: fade out the main content, additional group, separator and crew tabs, then
         * resize the main container to leave room for the invoice popup and collapse the faded
         * parts.
         */
        public Queue buildExpandAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            boolean isNewInterface = isNewLayoutEnabled();
            View additioalGroup = getMainMenuView().getAdditionalGroup();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            // isNewInterface holds the same flag read once above; both checks must agree, or the
            // additional group could be faded without being collapsed.
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, 150));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            // A GONE separator has no height to animate, so it is left out of both steps.
            if (bottomSeparator.getVisibility() != View.GONE) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 1, 0, 150));
            }
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
            }
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            final int invoicePopupMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            final int invoiceCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // The additional group keeps room for the taller of itself and the buttons view.
            int newAdditionalHeight = Math.max(additioalGroup.getMeasuredHeight(), getMainMenuView().getButtonsViewHeight());
            // The measured height of the additional group is subtracted and the reserved height
            // added back, so the main container grows by the difference. For example, a group at
            // 40 and buttons at 56 give 16 more pixels than with the group alone.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - invoicePopupMargin - getAuctionHeight() - invoiceCornerRadius - getMainMenuView().getAdditionalGroup().getMeasuredHeight() + newAdditionalHeight, 150));
            if (bottomSeparator.getVisibility() != View.GONE) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, (int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, 150));
            }
            if (isNewInterface) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, newAdditionalHeight, 0, 150));
            }
            // The crew container collapses only when crew is visible and there is a single option;
            // with several options it keeps its height.
            if (!hasMultipleOptions() && isCrewVisible()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
            }
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }

        public Queue buildPrimaryAnimations(List states) {

            return getSecondaryAnimations().buildCollapseAnimations(states);
        }

        /**
         * Fades the crew tabs, then shrinks the draggable container down to one corner radius,
         * fills the main container to the space below the header, and collapses the bottom
         * container.
         */
        public Queue buildBusAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            final int invoiceCornerRadius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getDraggableContainer(), HEIGHT, getDraggableContainer().getHeight(), invoiceCornerRadius, 150));
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight, 150));

            // The crew container collapses only in the bus state; in other states it keeps its
            // height.
            if (getState() == BUS_SELECTED) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
            }

            secondStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, 150));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;

        }

        public Queue buildSecondaryAnimations(List animationStates) {

            return getSecondaryAnimations().buildSelectingSteps(animationStates);
        }

        /**
         * Same as the expand path, except that the main container target leaves out the additional
         * group entirely and crew views are not touched.
         */
        public Queue buildInvoiceCollapseAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();

            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, 150));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            if (bottomSeparator.getVisibility() != View.GONE) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 1, 0, 150));
            }

            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            final int invoicePopupMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            final int invoiceCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - invoicePopupMargin - getAuctionHeight() - invoiceCornerRadius - getMainMenuView().getAdditionalGroup().getMeasuredHeight(), 150
            ));
            if (bottomSeparator.getVisibility() != View.GONE) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, (int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, 150));
            }
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }


        public Queue buildSimpleAnimations(List animationStates) {

            return getSecondaryAnimations().buildCollapseAnimations(animationStates);
        }


        public Queue buildAlternateAnimations(List animationStates) {

            return getSecondaryAnimations().buildThreeStepAnimations(animationStates);
        }

        /**
         * Fades the main, crew and bottom content, then gives the main container all space below
         * the header and collapses crew and bottom.
         */
        public Queue buildTwoStepAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
            }
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, 150));
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            // When something is selected, a tiny margin is kept below the main container; with
            // nothing selected it takes the full remaining height.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - ((getState() == NOTHING_SELECTED)
                    ? 0
                    : (int) resources.getDimension(R.dimen.tiny_margin)), 150));
            if (isCrewVisible()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, 150));
            }
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, 150));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }

        /**
         * Three steps: fade content out, resize containers and grow the separator from zero, then
         * fade the crew tabs, bottom content and separator back in.
         */
        public Queue buildThreeStepAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();
            View additioalGroup = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, 150));
            }
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, 150));
            }
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            // Subtracts the larger of the crew container and the menu settings height. When crew
            // is hidden, the settings height is added back, so only the crew container height
            // counts in that case.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getExpandedHeight() - Math.max(getCrewTypesContainer().getMeasuredHeight(), ViewAnimationUtils.measureHeight(getMenuSettings())) + (!isCrewVisible() ? ViewAnimationUtils.measureHeight(getMenuSettings()) : 0), 150));
            secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, buttonsViewHeight, 0, 150));

            // The separator grows from 0 to one corner radius; the third step then fades it in, so
            // it appears only once its height is set.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, 0, separatorHeight, 150));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            List thirdStepQueue = new ArrayList<>();
            if (isCrewVisible()) {
                thirdStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, 150));
            }
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer().getChildAt(0), ALPHA, 0, 1, 150));
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 0, 1, 150));
            batchesQueue.offer(new AnimationBatch(thirdStepQueue, getAnimationAt(states, 2)));

            return batchesQueue;
        }

        /**
         * Like the three-step path but without crew or bottom content; only the separator is faded
         * back in at the end.
         */
        public Queue buildCollapseAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            View additioalGroup = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, 150));
            }

            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getExpandedHeight(), 150));
            if (isNewLayoutEnabled()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, buttonsViewHeight, 0, 150));
            }
            secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, 0, separatorHeight, 150));

            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            List thirdStepQueue = new ArrayList<>();
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 0, 1, 150));
            batchesQueue.offer(new AnimationBatch(thirdStepQueue, getAnimationAt(states, 2)));

            return batchesQueue;
        }
    }

    /**
     * Animations for entering an input state such as adding a comment or phone.
     */
    private class InputAnimations {

        /**
         * 1. hide old elements
         * 2. show container with new elements and hide container with old elements, change height for buttons container
         * 3. show new elements
         */

        private Queue buildInputAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            View separator = getMainMenuView().getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The corner radius changes only in the new layout, with crew shown, while adding a
            // comment or phone; newCornerHeight is then subtracted from the main container so the
            // added corner fits.
            final boolean shouldChangeCornerRadius = isNewLayoutEnabled() && !checkCrewHidden() && (getState() == ADDING_COMMENT || getState() == ADDING_PHONE);
            final int newCornerHeight = shouldChangeCornerRadius ? cornerRadius : 0;

            List queueFirst = new ArrayList<>();
            queueFirst.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, 150));
            queueFirst.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, 150));
            View findOrderTabsView = getCrewTypesContainer().getChildAt(0);

            // The crew container may have no child; the fade is then skipped. The second and third
            // steps still read child 0 without this check.
            if (findOrderTabsView != null) {
                queueFirst.add(ViewAnimationUtils.createAnimator(findOrderTabsView, ALPHA, 1, 0, 150));
            }

            // This adds a second fade on the separator, which the line above already fades
            // unconditionally.
            if (isNewLayoutEnabled() && !isCrewVisible()) {
                queueFirst.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, 150));
            }

            batchesQueue.offer(new AnimationBatch(queueFirst, getAnimationAt(states, 0)));

            List queueSecond = new ArrayList<>();
            // This local height shadows the outer field; it is the measured height of the crew
            // child, so the crew container and its child both grow from 0 to it.
            int height = ViewAnimationUtils.measureHeight(getCrewTypesContainer().getChildAt(0));
            queueSecond.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, 0, height, 150));
            queueSecond.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), HEIGHT, 0, height, 150));

            // In the old layout the separator collapses from one corner radius to 0; in the new
            // layout it keeps its height here.
            if (!isNewLayoutEnabled()) {
                queueSecond.add(ViewAnimationUtils.createAnimator(separator, HEIGHT, cornerRadius, 0, 150));
            }
            // The main container shrinks by exactly what the crew container gains plus any corner
            // height, so the total height stays the same. For example, a 500 container with 80
            // crew and a 12 radius ends at 408.
            queueSecond.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getMainContainer().getMeasuredHeight() - height - newCornerHeight, 150));

            if (shouldChangeCornerRadius) {
                queueSecond.add(ViewAnimationUtils.createAnimator(separator, HEIGHT, separator.getHeight(), cornerRadius, 150));
            }

            if (shouldChangeCornerRadius) {
                // The menu view is sized from the bottom container height plus one corner radius,
                // to make room for the grown separator.
                queueSecond.add(ViewAnimationUtils.createAnimator(getMainMenuView(), HEIGHT, getBottomContainer().getMeasuredHeight(), getBottomContainer().getMeasuredHeight() + cornerRadius, 150));
            }

            batchesQueue.offer(new AnimationBatch(queueSecond, getAnimationAt(states, 1)));

            List queueThird = new ArrayList<>();
            queueThird.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, 150));
            if (isNewLayoutEnabled() && !isCrewVisible()) {
                queueThird.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, 150));
            }
            batchesQueue.offer(new AnimationBatch(queueThird, getAnimationAt(states, 2)));

            return batchesQueue;
        }
    }
}
