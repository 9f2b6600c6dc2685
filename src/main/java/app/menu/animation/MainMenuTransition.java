package app.menu.animation;

import appstate.PaymentManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import address.model.OrderScreen;

import app.order.OrderController;

import app.util3.DisplayUtils;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.EndListener;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.PaymentTabsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import settings2.JaldaToRepository;

public class MainMenuTransition extends BaseAnimationHelper {

    private final ExpandAnimations builder;

    private final InputAnimations inputAnimations;

    private final CompactAnimations compactAnimations;

    private final ViewGroup buttonsGroup;

    private final View bottomSeparator;

    private final MainMenuView2 buttons;

    private final ViewGroup contentGroup, contentGroup2, footerGroup;

    private final PaymentTabsView menuPresenter;

    private final CrewTypesView header;

    private View bottomView;

    private View overlayView;

    private int savedOffset;

    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    public MainMenuTransition(ViewGroup root,
                              MainMenuView2 controller,
                              PaymentTabsView presenter,
                              CrewTypesView crewTypesView,
                              Context context) {
        super(context);
        this.bottomSeparator = root.findViewById(R.id.draggable_container);
        this.buttonsGroup = root.findViewById(R.id.top_view_container);
        this.contentGroup = root.findViewById(R.id.main_view_container);
        this.contentGroup2 = root.findViewById(R.id.crew_types_view_container);
        this.footerGroup = root.findViewById(R.id.bottom_view_container);
        this.buttons = controller;
        this.menuPresenter = presenter;
        this.header = crewTypesView;
        builder = new ExpandAnimations();
        inputAnimations = new InputAnimations();
        compactAnimations = new CompactAnimations();
    }

    private boolean isCrewHidden() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        return getSingleHiddenCrewType() != null || !CrewTypeManager.getInstance().isCrewTypesVisible(feature);
    }

    /**
     * Chooses the animation queue for moving from the current state to the given one when payment
     * mode is on. Some target states depend on the previous state, and a transition the branches
     * do not list leaves the queue null.
     */
    private Queue createDefaultAnimations(OrderScreen state, EndListener... listeners) {
        // The listeners are wrapped read-only so the builders can look them up by step index but
        // cannot alter the caller's array.
        List<EndListener> list = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue queue = null;
        switch (state) {
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                // Entering address editing picks a different animation depending on where the
                // screen was; from any state not listed, the queue stays null.
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    queue = ExpandAnimations.queueExtendedShow(
                            builder, list);
                } else if (this.state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || this.state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = ExpandAnimations.queueCompactShow(
                            builder, list);
                } else if (this.state == OrderScreen.SELECTING_REQUIREMENTS || this.state == OrderScreen.SELECTING_PAYMENT_OPTIONS || this.state == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    queue = builder.buildCollapseAnimations(list);
                }
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_PAYMENT_OPTIONS:
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    queue = ExpandAnimations.queueClose(builder, list);
                } else if (this.state == OrderScreen.ADDING_COMMENT || this.state == OrderScreen.ADDING_PHONE || this.state == OrderScreen.CODE_INPUT || this.state == OrderScreen.BONUS_SELECT) {
                    queue = ExpandAnimations.queueSlide(builder, list);
                } else if (this.state == OrderScreen.INVOICE_AMOUNT) {
                    queue = ExpandAnimations.queueOpen(builder, list);
                } else if (this.state == OrderScreen.COMBINED_INFO) {
                    queue = ExpandAnimations.queueHide(builder, list);
                } else if (this.state == OrderScreen.SELECTING_CREW_TYPE) {
                    queue = ExpandAnimations.queueCollapse(builder, list);
                }
                break;
            case NOTHING_SELECTED:
                queue = ExpandAnimations.queueFade(builder, list);
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = ExpandAnimations.queueShow(builder, list);
                break;
            case SELECTING_CREW_TYPE:
                queue = ExpandAnimations.queueFullShow(builder, list);
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = ExpandAnimations.queueStops(builder, list);
                break;
            case SELECTING_CREW:
                queue = builder.buildThreeStepAnimations(list);
                break;
            case BUS_SELECTED:
                queue = builder.buildSecondaryAnimations(list);
                break;
            case PRE_SCREEN:
                queue = builder.buildSecondarySteps(list);
                break;
            case INVOICE_AMOUNT:
                queue = builder.buildInvoiceCollapseAnimations(list);
                break;
            case BECOME_DRIVER:
                queue = builder.buildPrimaryAnimations(list);
                break;
            case AUCTION:
                queue = builder.buildExpandAnimations(list);
                break;
            case OFFER:
                queue = builder.buildSimpleAnimations(list);
                break;
            case SELECTING_ROUTE:
                queue = builder.buildSuggestedSteps(list);
                break;
            case SHOW_STOPS_LIST:
                // Showing the stops list uses compact steps only when coming from route selection,
                // otherwise the bus animations.
                queue = this.state == OrderScreen.SELECTING_ROUTE ? builder.buildCompactSteps(list) : builder.buildBusAnimations(list);
                break;
            case PARTNER:
                queue = builder.buildAlternateAnimations(list);
                break;
            case FRAME_PARTNER:
                queue = builder.buildMainSteps(list);
                break;
            case COMBINED_INFO:
                queue = builder.buildTwoStepAnimations(list);
                break;
            default:
                queue = new LinkedList<>();
        }
        // The previous state is read by the nested branches above before being overwritten here,
        // so the assignment must stay after the switch; moving it earlier would make every "coming
        // from" check compare the new state with itself.
        this.state = state;
        return queue;
    }

    /**
     * Same contract as the default builder but for the multi-address layout; the previous state is
     * read inside the switch and replaced only afterwards.
     */
    private Queue createSecondaryAnimations(OrderScreen state, EndListener... listeners) {
        List<EndListener> list = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue queue = null;
        switch (state) {
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    queue = inputAnimations.buildNoCrewAnimations(list);
                } else if (this.state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || this.state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = inputAnimations.buildDefaultAnimations(list);
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // Without the new layout, these states animate nothing and return an empty queue
                // instead of null.
                if (isNewLayoutEnabled()) {
                    if (this.state == OrderScreen.NOTHING_SELECTED) {
                        queue = InputAnimations.queueSecond(
                                inputAnimations, list);
                    } else if (this.state == OrderScreen.ADDING_COMMENT || this.state == OrderScreen.ADDING_PHONE || this.state == OrderScreen.CODE_INPUT || this.state == OrderScreen.BONUS_SELECT) {
                        queue = InputAnimations.queueFirst(inputAnimations, list);
                    } else if (this.state == OrderScreen.INVOICE_AMOUNT) {
                        queue = inputAnimations.createCompactTransitions(list);
                    } else if (this.state == OrderScreen.COMBINED_INFO) {
                        queue = inputAnimations.createOpenTransitions(list);
                    } else if (this.state == OrderScreen.SELECTING_CREW_TYPE) {
                        queue = InputAnimations.queueThird(
                                inputAnimations, list);
                    }
                } else {
                    queue = new LinkedList<>();
                }
                break;
            case INVOICE_AMOUNT:
                queue = inputAnimations.buildFoldAnimations(list);
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = inputAnimations.createCompactSteps(list);
                break;
            case SELECTING_CREW_TYPE:
                // Two flags pick among three queues: when isDriverActive is false its own queue is
                // used regardless of selection, otherwise the choice depends on whether a crew is
                // selected.
                boolean hidden = isDriverActive();
                boolean crewSelected = hasCrewSelection();
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    if (!hidden) {
                        queue = inputAnimations.buildCollapseAnimations(list);
                    } else if (!crewSelected) {
                        queue = inputAnimations.buildFooterAnimations(list);
                    } else {
                        queue = inputAnimations.createMarginSteps(list);
                    }
                } else if (this.state == OrderScreen.BUS_SELECTED) {
                    if (!hidden) {
                        queue = inputAnimations.buildSelectionAnimations(list);
                    } else if (!crewSelected) {
                        queue = inputAnimations.createSeparatorSteps(list);
                    } else {
                        queue = inputAnimations.createMarginSteps(list);
                    }
                } else if (this.state == OrderScreen.FRAME_PARTNER || this.state == OrderScreen.PARTNER) {
                    queue = inputAnimations.buildHideAnimations2(list);
                }
                break;
            case NOTHING_SELECTED:
                queue = inputAnimations.createFullTransitions(list);
                break;
            case PRE_SCREEN:
                queue = inputAnimations.buildPreOrderAnimations(list);
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = inputAnimations.buildSelectingCrewAnimations(list);
                break;
            case BUS_SELECTED:
                queue = inputAnimations.buildExpandedAnimations(list);
                break;
            case BECOME_DRIVER:
                queue = inputAnimations.buildTransitionAnimations(list);
                break;
            case AUCTION:
                queue = inputAnimations.buildHeaderAnimations(list);
                break;
            case OFFER:
                queue = inputAnimations.createBasicTransitions(list);
                break;
            case SELECTING_ROUTE:
                // These two cases reuse the expand builder, not inputAnimations, so they play the
                // same steps as in payment mode.
                queue = builder.buildSuggestedSteps(list);
                break;
            case SHOW_STOPS_LIST:
                queue = this.state == OrderScreen.SELECTING_ROUTE ? builder.buildCompactSteps(list) : builder.buildBusAnimations(list);
                break;
            case PARTNER:
                queue = inputAnimations.buildOpenAnimations(list);
                break;
            case FRAME_PARTNER:
                queue = inputAnimations.buildFramePartnerAnimations(list);
                break;
            case COMBINED_INFO:
                queue = inputAnimations.buildCompactAnimations(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        this.state = state;
        return queue;
    }

    private Queue createCompactAnimations(OrderScreen state, EndListener... listeners) {
        List<EndListener> list = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue queue;
        // Cases are matched by the ordinal of the screen state
        switch (state.ordinal()) {
            case 4:
            case 2:
                queue = CompactAnimations.runFallbackSteps(
                        compactAnimations, list);
                break;
            case 24:
                queue = CompactAnimations.runPlainSteps(compactAnimations, list);
                break;
            case 25:
            case 10:
                queue = CompactAnimations.runSelectingSteps(compactAnimations, list);
                break;
            case 11:
                queue = compactAnimations.buildRemovingSteps(list);
                break;
            case 12:
                // This state yields a null queue rather than an empty one, so callers of
                // createStateAnimations must handle null for it, unlike every other state here.
                queue = null;
                break;
            case 13:
                queue = compactAnimations.buildAddingSteps(list);
                break;
            case 14:
                queue = compactAnimations.buildDefaultSteps(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        this.state = state;
        return queue;
    }

    /**
     * Height reserved above the content: the measured buttons height for requirements, pre-order
     * time and payment, the expanded height for crew type selection, and 0 for any other state or
     * when buttons or state is null.
     */
    private int computeTopHeight() {
        return buttons != null && state != null ? (state == OrderScreen.SELECTING_REQUIREMENTS || state == OrderScreen.SELECTING_PRE_ORDER_TIME || state == OrderScreen.SELECTING_PAYMENT_OPTIONS ? ViewAnimationUtils.measureHeight(buttons) : (state == OrderScreen.SELECTING_CREW_TYPE ? getExpandedHeight() : 0)) : 0;
    }

    private int computeAuctionHeight() {
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    private int computeDragHeight() {
        // Drag area is 120 dp with the new layout or partner mode and 60 dp otherwise, converted
        // to pixels for the current display.
        return DisplayUtils.dpToPxInt(OrderController.getInstance().isNewLayoutEnabledOrPartner() ? 120 : 60);
    }

    public void setOverlayView(View v) {
        overlayView = v;
    }

    public void setSlideOffset(int offset) {
        savedOffset = offset;
    }

    public void setState(OrderScreen state) {
        this.state = state;
    }

    /**
     * The alternative crew type is consulted first when the feature is on; if it has group
     * properties its link decides the result outright, and the selected crew type is never
     * checked.
     */
    public boolean hasCrewGroupLink() {
        if (OrderController.getInstance().isFeatureOn()) {
            CrewType crewType = CrewTypeManager.getInstance().getAlternativeCrewType();
            if (null != crewType && null != crewType.getCrewGroupProperties()) {
                String link = crewType.getLinkToPartnerSite();
                return !TextUtils.isEmpty(link);
            }
        }

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (null != crewType && null != crewType.getCrewGroupProperties()) {
            String link = crewType.getLinkToPartnerSite();
            return !TextUtils.isEmpty(link);
        }

        return false;
    }

    /**
     * Exactly one mode wins, checked in this order: destinations, then payment, then
     * multi-address. With none enabled the result is an empty queue and the stored state is left
     * unchanged.
     */
    public Queue createStateAnimations(OrderScreen state, EndListener... listeners) {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            return createCompactAnimations(state, listeners);
        } else if (OrderController.getInstance().isPaymentEnabled()) {
            return createDefaultAnimations(state, listeners);
        } else if (OrderController.getInstance().isMultiAddressEnabled()) {
            return createSecondaryAnimations(state, listeners);
        } else {
            return new LinkedList<>();
        }
    }

    /**
     * Fades the buttons group in or out over 400 ms. If it is already fully at the target alpha
     * the animator is null, and that null is still added to the batch, so the batch must tolerate
     * null entries.
     */
    public Queue createFadeAnimation(boolean show, EndListener listener) {
        Queue queue = new LinkedList<>();
        List<PropertyAnimator> list = new ArrayList<>();
        PropertyAnimator animator;
        if (show) {
            animator = buttonsGroup.getAlpha() < 1.0f ? ViewAnimationUtils.createAnimator(buttonsGroup, AnimatedProperty.ALPHA, 0, 1, 400) : null;
        } else {
            animator = buttonsGroup.getAlpha() > 0.0f ? ViewAnimationUtils.createAnimator(buttonsGroup, AnimatedProperty.ALPHA, 1, 0, 400) : null;
        }
        list.add(animator);
        queue.offer(new AnimationBatch(list, listener));
        return queue;
    }

    /**
     * Sum of three dimensions, each truncated to int separately; for example 16.5, 12.5 and 48.5
     * px give 16 + 12 + 48 = 76 rather than 77.
     */
    public int getExpandedHeight() {
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.screen_default_corner_radius) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    /**
     * Returns a crew type only when the list holds exactly one entry and that entry is hidden; an
     * empty list, several entries or a visible single entry all give null.
     */
    public CrewType getSingleHiddenCrewType() {
        ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getListCrewTypes();
        if (null != listCrewTypes) {
            List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
            if (null != crewTypes && crewTypes.size() == 1) {
                CrewType crewType = crewTypes.get(0);
                if (null != crewType && crewType.isHidden()) {
                    return crewType;
                }
            }
        }
        return null;
    }

    public boolean hasCrewSelection() {
        return CrewTypeManager.getInstance().hasCrewSelection();
    }

    public boolean isCrewVisible() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        return CrewTypeManager.getInstance().isCrewTypesVisible(feature);
    }

    public boolean isAlternativeLayout() {
        return OrderController.getInstance().isPaymentEnabled() && state != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && state != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED && state != OrderScreen.SELECTING_PAYMENT_OPTIONS && state != OrderScreen.SELECTING_REQUIREMENTS && isNewLayoutEnabled();
    }

    /**
     * Crew types must be visible before anything else counts; payment mode then always shows the
     * panel, and multi-address adds its own states before the general list below.
     */
    public boolean shouldShowBottomPanel() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        if (!CrewTypeManager.getInstance().isCrewTypesVisible(feature)) {
            return false;
        }
        if (OrderController.getInstance().isPaymentEnabled()) {
            return true;
        }

        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (state == OrderScreen.SELECTING_CREW_TYPE || state == OrderScreen.SELECTING_DEPARTURE_ADDRESS || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED || state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || state == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                return true;
            }
        }

        return state == OrderScreen.SELECTING_REQUIREMENTS || state == OrderScreen.SELECTING_PRE_ORDER_TIME || state == OrderScreen.EDITING_ALL_ADDRESS || state == OrderScreen.BONUS_SELECT || state == OrderScreen.PARTNER || state == OrderScreen.FRAME_PARTNER || state == OrderScreen.SELECTING_CREW || (OrderController.getInstance().isMultiAddressEnabled() && !OrderController.getInstance().isDelivery() && !PaymentManager.getInstance().isCashAllowedNow()) || JaldaToRepository.getInstance().isUseDestinations();
    }

    /**
     * Counts five independent flags, each worth one; at least two must be true, and only in
     * multi-address mode. For example delivery plus allowed cash gives 2 and passes.
     */
    public boolean hasMultipleOptions() {
        int options = (OrderController.getInstance().isDelivery() ? 1 : 0)
                + (PaymentManager.getInstance().isCashAllowedNow() ? 1 : 0)
                + (OrderController.getInstance().isNotEmpty() ? 1 : 0)
                + (OrderController.getInstance().isPhoneAllowed() ? 1 : 0)
                + (RequirementsRepository.getInstance().hasRequirements() ? 1 : 0);

        return OrderController.getInstance().isMultiAddressEnabled() && options >= 2;
    }

    public boolean isNewLayoutEnabled() {
        return OrderController.getInstance().isSessionOk();
    }

    public boolean isDriverActive() {
        return CrewTypeManager.getInstance().isDriverActive();
    }

    public void setHeaderView(View view) {
        bottomView = view;
    }

    private class ExpandAnimations {

        /**
         * Builds three sequential batches: fade out the content, resize the groups, then fade in
         * the separator. Each batch gets the listener at its own index, 0 to 2.
         */
        private Queue buildMainAnimations(List<EndListener> listeners) {
            Queue queue = new LinkedList();
            View view = buttons.getAdditionalGroup();
            int buttonsViewHeight = buttons.getButtonsViewHeight();
            View bottomSeparator = buttons.getBottomSeparator();
            int dimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean isCrewVisible = isCrewVisible();

            List<PropertyAnimator> list = new ArrayList();
            View currentView = contentGroup.getChildAt(0);
            list.add(ViewAnimationUtils.createAnimator(currentView, AnimatedProperty.ALPHA, 1, 0, 150));
            // The crew types child is only faded when it exists and crew types are visible, so a
            // missing child is never animated.
            if (contentGroup2.getChildAt(0) != null && isCrewVisible) {
                list.add(ViewAnimationUtils.createAnimator(contentGroup2.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
            }
            list.add(ViewAnimationUtils.createAnimator(view, AnimatedProperty.ALPHA, 1, 0, 150));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 0)));

            list = new ArrayList();
            int max = Math.max(contentGroup2.getMeasuredHeight(), ViewAnimationUtils.measureHeight(header));
            int dimension1 = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int dimension2 = (int) context.getResources().getDimension(R.dimen.micro_margin);
            // Target content height is the screen height minus the header, and either the footer
            // height when crew types are hidden or the larger of the crew container and header
            // heights plus margin adjustments when they are shown.
            int i = height - headerHeight - (isCrewVisible ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0) - (!isCrewVisible ? footerGroup.getMeasuredHeight() : max) - (!isCrewVisible ? 0 : dimension1) + (!isCrewVisible ? 0 : dimension2);

            // The separator thickness added below is subtracted here so the content plus separator
            // fill the same space as before.
            list.add(ViewAnimationUtils.createAnimator(contentGroup, AnimatedProperty.HEIGHT, contentGroup.getMeasuredHeight(), i + buttonsViewHeight - dimension, 150));
            // The crew container and header are collapsed only if the container currently has
            // height, avoiding animations from 0 to 0.
            if (contentGroup2.getHeight() > 0 && isCrewVisible) {
                list.add(ViewAnimationUtils.createAnimator(contentGroup2, AnimatedProperty.HEIGHT, contentGroup2.getHeight(), 0, 150));
                list.add(ViewAnimationUtils.createAnimator(header, AnimatedProperty.HEIGHT, header.getHeight(), 0, 150));
            }
            list.add(ViewAnimationUtils.createAnimator(view, AnimatedProperty.HEIGHT, buttonsViewHeight, 0, 150));
            // The separator grows to the corner radius size while still transparent; the next
            // batch fades it in after it has its final height.
            list.add(ViewAnimationUtils.createAnimator(bottomSeparator, AnimatedProperty.HEIGHT, 0, dimension, 150));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 1)));

            list = new ArrayList();
            list.add(ViewAnimationUtils.createAnimator(bottomSeparator, AnimatedProperty.ALPHA, 0, 1, 150));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 2)));
            return queue;
        }

    }

}
