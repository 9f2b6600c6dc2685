/*
 * Builds queues of AnimationBatch steps that move the main menu's containers between order
 * screens, usually by fading the old content out, resizing the containers, then fading the new
 * content in. createStateAnimations picks one of three switch tables by feature flag:
 * destinations, then payment, then multi-address. Each table reads the state field as the screen
 * being left, asks one of the inner ExpandAnimations, InputAnimations or CompactAnimations
 * builders for a queue, and only then stores the target screen, so builders that call getState()
 * still see the previous screen. Builders read measured heights, dimension resources and manager
 * flags when the queue is built, not when it plays. The i-th batch of a queue gets
 * getAnimationAt(listeners, i). The builders call into each other and share this object's views,
 * the inherited height and headerHeight, and the overlay and header views set through the setters.
 */
package app.menu.animation;

import static address.model.OrderScreen.ADDING_COMMENT;
import static address.model.OrderScreen.ADDING_PHONE;
import static address.model.OrderScreen.BUS_SELECTED;
import static address.model.OrderScreen.NOTHING_SELECTED;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.HEIGHT;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.createAnimator;
import static com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.measureHeight;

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
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.EndListener;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewTypeView;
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

/**
 * Inherits height, headerHeight, resources, context and getAnimationAt from its base class. Most
 * target heights below are height minus headerHeight, minus or plus dimension resources and
 * measured view heights. Every worked example in these comments uses height 1200, headerHeight
 * 100, bottom container 150, crew container 200, screen corner radius 12, main-screen corner
 * radius 24, normal margin 16, medium margin 20, auction view 48 and buttons height 56.
 */
public class MainMenuTransition extends BaseAnimationHelper {

    /**
     * Builder for the payment table. It also serves the SELECTING_ROUTE and SHOW_STOPS_LIST cases
     * of the multi-address table, and InputAnimations.buildDefaultAnimations reaches it through
     * getMainAnimations.
     */
    private final ExpandAnimations builder;

    /**
     * Builder for the multi-address table. Several ExpandAnimations and CompactAnimations methods
     * forward to it, so changing one of its queues can change transitions in all three tables.
     */
    private final InputAnimations inputAnimations;

    /**
     * Builder for the destinations table. ExpandAnimations.buildSecondaryAnimations forwards the
     * payment table's BUS_SELECTED case to its selecting steps as well.
     */
    private final CompactAnimations compactAnimations;

    /**
     * The top_view_container group. Only createFadeAnimation animates it; getButtonsGroup returns
     * the menu view held in buttons, not this field.
     */
    private final ViewGroup buttonsGroup;

    /**
     * Its height moves between 0 and the main-screen corner radius in the stop-list, pre-order and
     * crew-type hide steps, taking or giving that space against the main container.
     */
    private final View draggableContainer;

    /**
     * Menu view whose additional group and bottom separator many builders resize and fade. The
     * separator's height is switched between 0 and the screen corner radius as the group opens and
     * closes.
     */
    private final MainMenuView2 buttons;

    /**
     * Builders fade each container's child at index 0 while resizing the container itself, so
     * content opacity and container height are animated as separate animators in separate batches.
     */
    private final ViewGroup mainContainer, crewTypesContainer, bottomContainer;

    /**
     * Reached through getMenuCallbacks. Its measured height is what the crew types container grows
     * to, and what the main container gives up, in several selection-screen transitions.
     */
    private final PaymentTabsView paymentTabsView;

    /**
     * Reached through getMenuSettings. getViewOriginalHeight is the height to which the crew types
     * container and this view are restored in the idle, crew-selection and invoice steps.
     */
    private final MenuSelectCrewTypeView header;

    /**
     * Set through setHeaderView. The bus and crew-selection steps move its bottom margin only
     * while it is non-null. The CompactAnimations default and adding steps animate its height and
     * alpha.
     */
    private View headerView;

    /**
     * Set through setOverlayView. Its bottom margin is moved to the same targets as headerView's
     * in the bus and crew-selection steps, and the step is skipped while it is null.
     */
    private View overlayView;

    /**
     * Holds the last value passed to setSlideOffset.
     */
    private int savedOffset;

    /**
     * Screen reached by the last built transition. Each table reads it as the screen being left
     * and overwrites it with the target afterwards. setState changes it without building anything.
     */
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;

    /**
     * Duration passed to most animators. Some fades pass 100, 300 or 400 literally instead.
     */
    private static final int ANIMATION_DURATION = 150;

    private ViewGroup getMainContainer() {
        return mainContainer;
    }

    private ViewGroup getCrewTypesContainer() {
        return crewTypesContainer;
    }

    private ViewGroup getBottomContainer() {
        return bottomContainer;
    }

    private View getDraggableContainer() {
        return draggableContainer;
    }

    private MainMenuView2 getMainMenuView() {
        return buttons;
    }

    /**
     * Returns the buttons menu view, the same object as getMainMenuView.
     */
    private MainMenuView2 getButtonsGroup() {
        return buttons;
    }

    /** The crew types view; its original height is the settings area the pieces size against. */
    private MenuSelectCrewTypeView getMenuSettings() {
        return header;
    }

    /**
     * Returns the payment tabs view; builders measure and fade it under this name.
     */
    private PaymentTabsView getMenuCallbacks() {
        return paymentTabsView;
    }

    private View getHeaderView() {
        return headerView;
    }

    private View getOverlayView() {
        return overlayView;
    }

    private OrderScreen getState() {
        return state;
    }

    private ExpandAnimations getMainAnimations() {
        return builder;
    }

    private InputAnimations getSecondaryAnimations() {
        return inputAnimations;
    }

    /**
     * Forwards to computeTopHeight, so the value depends on the state field at the moment of the
     * call. Inside a builder that field still holds the screen being left.
     */
    private int getTopHeight() {
        return computeTopHeight();
    }

    private int getAuctionHeight() {
        return computeAuctionHeight();
    }

    private int getDragHeight() {
        return computeDragHeight();
    }

    private boolean checkCrewHidden() {
        return isCrewHidden();
    }

    /**
     * Reads the pre-order flag from OrderController on every call; nothing is cached.
     */
    private boolean isPreOrderEnabled() {
        return OrderController.getInstance().isPreOrderEnabled();
    }

    /**
     * Finds the five containers under root by id and keeps the given views. The three builders are
     * inner classes, so they read these fields and the state field each time a queue is built
     * rather than copying them here.
     */
    public MainMenuTransition(ViewGroup root,
                              MainMenuView2 controller,
                              PaymentTabsView presenter,
                              MenuSelectCrewTypeView crewTypesView,
                              Context context) {
        super(context);
        this.draggableContainer = root.findViewById(R.id.draggable_container);
        this.buttonsGroup = root.findViewById(R.id.top_view_container);
        this.mainContainer = root.findViewById(R.id.main_view_container);
        this.crewTypesContainer = root.findViewById(R.id.crew_types_view_container);
        this.bottomContainer = root.findViewById(R.id.bottom_view_container);
        this.buttons = controller;
        this.paymentTabsView = presenter;
        this.header = crewTypesView;
        builder = new ExpandAnimations();
        inputAnimations = new InputAnimations();
        compactAnimations = new CompactAnimations();
    }

    /**
     * True when the crew list holds exactly one entry and it is hidden, or when crew types are not
     * visible for the current multi-address flag. It differs from !isCrewVisible only in the
     * single-hidden case.
     */
    private boolean isCrewHidden() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        return getSingleHiddenCrewType() != null || !CrewTypeManager.getInstance().isCrewTypesVisible(feature);
    }

    /**
     * Payment table. Picks a queue from the target screen, and for some targets from the screen
     * being left. Example: in NOTHING_SELECTED, a request for EDITING_ALL_ADDRESS gets the
     * extended show queue, and state then becomes EDITING_ALL_ADDRESS.
     */
    private Queue createDefaultAnimations(OrderScreen state, EndListener... listeners) {
        // Listeners are wrapped read-only. Builders take them by position, so the order passed to
        // createStateAnimations decides which batch each listener is attached to.
        List<EndListener> list = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue queue = null;
        switch (state) {
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                // this.state still holds the screen being left here, because the assignment below
                // the switch runs only after a queue is chosen.
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    queue = ExpandAnimations.queueExtendedShow(
                            builder, list);
                } else if (this.state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || this.state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = ExpandAnimations.queueCompactShow(
                            builder, list);
                } else if (this.state == OrderScreen.SELECTING_REQUIREMENTS || this.state == OrderScreen.SELECTING_PAYMENT_OPTIONS || this.state == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    queue = builder.buildCollapseAnimations(list);
                }
                // When the previous screen matches none of the branches above, queue stays null
                // and null is returned, while state still moves to the target.
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_PAYMENT_OPTIONS:
                // From NOTHING_SELECTED the bus steps collapse the crew area. From the comment,
                // phone, code and bonus screens the open steps run. INVOICE_AMOUNT, COMBINED_INFO
                // and SELECTING_CREW_TYPE each have their own builder. Any other previous screen
                // leaves queue null.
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
            // The return to NOTHING_SELECTED does not branch here; buildFullSteps checks the
            // screen being left itself.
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
            // From here on the cases choose by target alone, except SHOW_STOPS_LIST, which also
            // looks at the previous screen.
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
                // Coming from SELECTING_ROUTE, the compact steps hand the bottom container's
                // height to the main container. From any other screen, the bus steps collapse the
                // lower containers instead.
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
            // Screens not listed get an empty queue rather than null.
            default:
                queue = new LinkedList<>();
        }
        // Must come after the switch: the builders called above and the branches that compare
        // this.state both depend on it still holding the screen being left.
        this.state = state;
        return queue;
    }

    /**
     * Multi-address table, laid out like createDefaultAnimations. this.state is the previous
     * screen until the end, and a previous screen matched by no branch yields null.
     */
    private Queue createSecondaryAnimations(OrderScreen state, EndListener... listeners) {
        List<EndListener> list = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue queue = null;
        switch (state) {
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                // From NOTHING_SELECTED the no-crew steps run. From the suggestion screens the
                // payment table's compact show is reused through buildDefaultAnimations.
                if (this.state == OrderScreen.NOTHING_SELECTED) {
                    queue = inputAnimations.buildNoCrewAnimations(list);
                } else if (this.state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || this.state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = inputAnimations.buildDefaultAnimations(list);
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // Requirement, payment and pre-order targets animate only under the new layout.
                // Otherwise an empty queue is returned, but state still changes to the target.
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
                // Two flags pick among three queues: when isCrewSelected is false its own queue is
                // used regardless of selection, otherwise the choice depends on whether a crew is
                // selected.
                boolean hidden = isCrewSelected();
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
                    queue = inputAnimations.buildShowMenuAnimations(list);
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
            // The route and stop-list cases call the ExpandAnimations builder directly, so they
            // behave the same here as in the payment table.
            case SELECTING_ROUTE:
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

    /**
     * Destinations table. Unlike the other two it switches on the target's ordinal and never
     * compares the previous screen itself, although the builders it calls may.
     */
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
                // This ordinal yields null instead of a queue; state is still updated below.
                queue = null;
                break;
            case 13:
                queue = compactAnimations.buildAddingSteps(list);
                break;
            case 14:
                queue = compactAnimations.buildDefaultSteps(list);
                break;
            // Any other ordinal gets an empty queue.
            default:
                queue = new LinkedList<>();
                break;
        }
        this.state = state;
        return queue;
    }

    /**
     * Used as the starting bottom height when the menu returns to idle. Example: for the three
     * selection screens it is the measured menu height, say 200; for SELECTING_CREW_TYPE it is
     * getExpandedHeight, say 76; for any other screen, or a null menu or state, it is 0.
     */
    private int computeTopHeight() {
        return buttons != null && state != null ? (state == OrderScreen.SELECTING_REQUIREMENTS || state == OrderScreen.SELECTING_PRE_ORDER_TIME || state == OrderScreen.SELECTING_PAYMENT_OPTIONS ? ViewAnimationUtils.measureHeight(buttons) : (state == OrderScreen.SELECTING_CREW_TYPE ? getExpandedHeight() : 0)) : 0;
    }

    /**
     * Normal margin plus auction view height, each cast to int separately. Example: 16.5 and 48.5
     * truncate to 16 + 48 = 64, not 65. Builders subtract this to leave room for the auction
     * popup.
     */
    private int computeAuctionHeight() {
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    /**
     * 120 dp under the new layout or in partner mode, otherwise 60 dp, converted to pixels. The
     * main container shrinks to this height when the idle menu is shown again.
     */
    private int computeDragHeight() {
        return DisplayUtils.dpToPxInt(isNewLayoutEnabled() || OrderController.getInstance().isPartnerMode() ? 120 : 60);
    }

    /**
     * Builders read the overlay when a queue is built, so it must be set before building the queue
     * that should move it.
     */
    public void setOverlayView(View v) {
        overlayView = v;
    }

    /**
     * Only stores the value.
     */
    public void setSlideOffset(int offset) {
        savedOffset = offset;
    }

    /**
     * Changes the previous-screen marker without building a queue. The next create call then
     * treats this screen as the one being left.
     */
    public void setState(OrderScreen state) {
        this.state = state;
    }

    /**
     * With the feature flag on, an alternative crew type that has group properties decides the
     * answer on its own. Otherwise the selected crew type is checked the same way. A link counts
     * only when it is neither null nor empty.
     */
    public boolean hasCrewGroupLink() {
        if (OrderController.getInstance().isFeatureOn()) {
            CrewType crewType = CrewTypeManager.getInstance().getAlternativeCrewType();
            if (null != crewType && null != crewType.getCrewGroupProperties()) {
                String link = crewType.getLinkToPartnerSite();
                return !TextUtils.isEmpty(link);
            }
        }

        // Reached when the feature is off, or when there is no alternative type with group
        // properties.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (null != crewType && null != crewType.getCrewGroupProperties()) {
            String link = crewType.getLinkToPartnerSite();
            return !TextUtils.isEmpty(link);
        }

        return false;
    }

    /**
     * Chooses the table by flag priority: destinations first, then payment, then multi-address.
     * Example: with destinations and payment both on, only the destinations table runs.
     */
    public Queue createStateAnimations(OrderScreen state, EndListener... listeners) {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            return createCompactAnimations(state, listeners);
        } else if (OrderController.getInstance().isPaymentEnabled()) {
            return createDefaultAnimations(state, listeners);
        } else if (OrderController.getInstance().isMultiAddressEnabled()) {
            return createSecondaryAnimations(state, listeners);
        } else {
            // With no flag set nothing is animated and state is left as it was, unlike the three
            // tables, which always store the target.
            return new LinkedList<>();
        }
    }

    /**
     * Fades the top view container in or out with duration 400 as a single batch carrying the
     * given listener.
     */
    public Queue createFadeAnimation(boolean show, EndListener listener) {
        Queue queue = new LinkedList<>();
        List<PropertyAnimator> list = new ArrayList<>();
        PropertyAnimator animator;
        if (show) {
            // No animator is made when alpha is already at the target. Example: showing at alpha
            // 1.0 yields null.
            animator = buttonsGroup.getAlpha() < 1.0f ? ViewAnimationUtils.createAnimator(buttonsGroup, AnimatedProperty.ALPHA, 0, 1, 400) : null;
        } else {
            animator = buttonsGroup.getAlpha() > 0.0f ? ViewAnimationUtils.createAnimator(buttonsGroup, AnimatedProperty.ALPHA, 1, 0, 400) : null;
        }
        // The animator is added even when null, so the batch then holds one null entry.
        list.add(animator);
        queue.offer(new AnimationBatch(list, listener));
        return queue;
    }

    /**
     * Normal margin, screen corner radius and auction height, each truncated separately. Example:
     * 16 + 12 + 48 = 76. Many builders size the bottom container and menu to this and shrink the
     * main container by it.
     */
    public int getExpandedHeight() {
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.screen_default_corner_radius) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    /**
     * Returns the only crew type only when the list has exactly one entry and that entry is
     * hidden. With zero entries, two or more, or one visible entry, it returns null.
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

    /**
     * Visibility is asked for with the current multi-address flag as its argument.
     */
    public boolean isCrewVisible() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        return CrewTypeManager.getInstance().isCrewTypesVisible(feature);
    }

    /**
     * True only with payment on, the new layout on, and the current screen not one of the two
     * suggestion screens, payment options or requirements.
     */
    public boolean isAlternativeLayout() {
        return OrderController.getInstance().isPaymentEnabled() && state != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && state != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED && state != OrderScreen.SELECTING_PAYMENT_OPTIONS && state != OrderScreen.SELECTING_REQUIREMENTS && isNewLayoutEnabled();
    }

    /**
     * Crew types that are not visible prevent the panel first. After that, payment mode shows it
     * on every screen.
     */
    public boolean shouldShowBottomPanel() {
        boolean feature = OrderController.getInstance().isMultiAddressEnabled();
        if (!CrewTypeManager.getInstance().isCrewTypesVisible(feature)) {
            return false;
        }
        if (OrderController.getInstance().isPaymentEnabled()) {
            return true;
        }

        // In multi-address mode these five screens also show it.
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (state == OrderScreen.SELECTING_CREW_TYPE || state == OrderScreen.SELECTING_DEPARTURE_ADDRESS || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED || state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || state == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                return true;
            }
        }

        // Otherwise the listed screens show it, and so does any screen for a multi-address
        // non-delivery order without cash, or in destinations mode. Example: multi-address on, not
        // a delivery, cash not allowed gives true whatever the screen.
        return state == OrderScreen.SELECTING_REQUIREMENTS || state == OrderScreen.SELECTING_PRE_ORDER_TIME || state == OrderScreen.EDITING_ALL_ADDRESS || state == OrderScreen.BONUS_SELECT || state == OrderScreen.PARTNER || state == OrderScreen.FRAME_PARTNER || state == OrderScreen.SELECTING_CREW || (OrderController.getInstance().isMultiAddressEnabled() && !OrderController.getInstance().isDelivery() && !PaymentManager.getInstance().isCashAllowedNow()) || JaldaToRepository.getInstance().isUseDestinations();
    }

    /**
     * Counts five independent options. Example: delivery and comments enabled give 2, so the
     * result is true when multi-address is on; one option alone gives false.
     */
    public boolean hasMultipleOptions() {
        int options = (OrderController.getInstance().isDelivery() ? 1 : 0)
                + (PaymentManager.getInstance().isCashAllowedNow() ? 1 : 0)
                + (OrderController.getInstance().isCommentEnabled() ? 1 : 0)
                + (OrderController.getInstance().isPhoneAllowed() ? 1 : 0)
                + (RequirementsRepository.getInstance().hasRequirements() ? 1 : 0);

        return OrderController.getInstance().isMultiAddressEnabled() && options >= 2;
    }

    /**
     * Every new-layout branch in the builders follows OrderController.isSessionOk through this
     * method.
     */
    public boolean isNewLayoutEnabled() {
        return OrderController.getInstance().isSessionOk();
    }

    public boolean isCrewSelected() {
        return CrewTypeManager.getInstance().isCrewSelected();
    }

    public void setHeaderView(View view) {
        headerView = view;
    }

    /**
     * Queues used mainly by the payment table. Each method reads the current views, flags and
     * state and returns new batches; the class keeps no fields of its own.
     */
    private class ExpandAnimations {

        /**
         * Reached through queueStops for the comment, phone, code and bonus targets. Batch 1 fades
         * content, batch 2 swaps the additional group for the separator while resizing, and batch
         * 3 fades the separator in.
         */
        private Queue buildMainAnimations(List<EndListener> listeners) {
            Queue queue = new LinkedList();
            View view = buttons.getAdditionalGroup();
            int buttonsViewHeight = buttons.getButtonsViewHeight();
            View bottomSeparator = buttons.getBottomSeparator();
            int dimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean isCrewVisible = isCrewVisible();

            List<PropertyAnimator> list = new ArrayList();
            View currentView = mainContainer.getChildAt(0);
            list.add(ViewAnimationUtils.createAnimator(currentView, AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            // The crew child fades only when it exists and crew types are visible.
            if (crewTypesContainer.getChildAt(0) != null && isCrewVisible) {
                list.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }
            list.add(ViewAnimationUtils.createAnimator(view, AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 0)));

            list = new ArrayList();
            // The larger of the container's measured height and the crew types view's measured
            // height, so a collapsed container still reserves the view's full size.
            int max = Math.max(crewTypesContainer.getMeasuredHeight(), ViewAnimationUtils.measureHeight(header));
            int dimension1 = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int dimension2 = (int) context.getResources().getDimension(R.dimen.micro_margin);
            // Example with crew visible: 1200 - 100 - 8 bond margin - 200 - 24 main corner + 4
            // micro margin = 872. With crew hidden: 1200 - 100 - 150 = 950.
            int i = height - headerHeight - (isCrewVisible ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0) - (!isCrewVisible ? bottomContainer.getMeasuredHeight() : max) - (!isCrewVisible ? 0 : dimension1) + (!isCrewVisible ? 0 : dimension2);

            // The main container also takes back the buttons height and leaves room for the
            // separator. Example: 872 + 56 - 12 = 916.
            list.add(ViewAnimationUtils.createAnimator(mainContainer, AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(), i + buttonsViewHeight - dimension, ANIMATION_DURATION));
            // The crew container and crew types view collapse only when the container has height
            // now, so an already collapsed panel gets no animator.
            if (crewTypesContainer.getHeight() > 0 && isCrewVisible) {
                list.add(ViewAnimationUtils.createAnimator(crewTypesContainer, AnimatedProperty.HEIGHT, crewTypesContainer.getHeight(), 0, ANIMATION_DURATION));
                list.add(ViewAnimationUtils.createAnimator(header, AnimatedProperty.HEIGHT, header.getHeight(), 0, ANIMATION_DURATION));
            }
            list.add(ViewAnimationUtils.createAnimator(view, AnimatedProperty.HEIGHT, buttonsViewHeight, 0, ANIMATION_DURATION));
            // The separator grows from 0 to the corner radius while the additional group shrinks
            // to 0, so the two changes land in the same batch.
            list.add(ViewAnimationUtils.createAnimator(bottomSeparator, AnimatedProperty.HEIGHT, 0, dimension, ANIMATION_DURATION));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 1)));

            list = new ArrayList();
            list.add(ViewAnimationUtils.createAnimator(bottomSeparator, AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            queue.offer(new AnimationBatch(list, getAnimationAt(listeners, 2)));
            return queue;
        }

    

        /**
         * Used for the suggestion targets and SELECTING_ROUTE. It fades all three content areas,
         * then gives the main container the full height below the header while the crew and bottom
         * containers collapse. Example: 1200 - 100 = 1100.
         */
        private Queue buildShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            prepare.add(ViewAnimationUtils.createAnimator(
                    getCrewTypesContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainMenuView(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(), height - headerHeight, ANIMATION_DURATION));
            animate.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getCrewTypesContainer().getMeasuredHeight(),
                    0, ANIMATION_DURATION));
            animate.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getBottomContainer().getMeasuredHeight(), 0,
                    ANIMATION_DURATION));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            return transition;
        }

        /**
         * SELECTING_CREW_TYPE target in the payment table. Three batches: fade out; resize so the
         * lower area ends at getExpandedHeight; fade the separator in, and the menu too when
         * leaving BUS_SELECTED.
         */
        private Queue buildFullShowTransition(List animations) {
            Queue transition = new LinkedList();
            boolean sortEnabled = CrewTypeManager.getInstance().isEnabled();
            boolean newLayoutEnabled = MainMenuTransition.this.isNewLayoutEnabled();

            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            if (MainMenuTransition.this.isCrewVisible()) {
                prepare.add(ViewAnimationUtils.createAnimator(
                        getMenuSettings(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1, 0, ANIMATION_DURATION));
            }
            // With the crew type manager enabled the whole menu fades; otherwise only its
            // additional group does.
            prepare.add(ViewAnimationUtils.createAnimator(
                    sortEnabled ? getMainMenuView() :
                            getMainMenuView().getAdditionalGroup(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));

            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();

            View buttonGroup = getMainMenuView().getAdditionalGroup();
            int topCornerRadius = 0;
            View separator = getMainMenuView().getBottomSeparator();
            int approximateButtonsHeight = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int corner = (int) resources.getDimension(R.dimen.medium_margin);
            // Only when leaving the stop list is the corner space taken from the draggable
            // container and added to the main container's start height.
            if (getState() == OrderScreen.SHOW_STOPS_LIST) {
                topCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            }

            if (getState() == OrderScreen.SHOW_STOPS_LIST) {
                animate.add(ViewAnimationUtils.createAnimator(getDraggableContainer(), ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        topCornerRadius, 0, ANIMATION_DURATION));
            }
            // Example: 1200 - 100 + 20 medium margin - 76 = 1044.
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight() + topCornerRadius,
                    height - headerHeight + corner - getExpandedHeight(), ANIMATION_DURATION));
            if (MainMenuTransition.this.isCrewVisible()) {
                animate.add(ViewAnimationUtils.createAnimator(
                        getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            }
            animate.add(ViewAnimationUtils.createAnimator(
                    buttonGroup,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, approximateButtonsHeight, 0, ANIMATION_DURATION));
            // Under the new layout the bottom container starts from its measured height minus a
            // nano margin and the menu from the bottom container's measured height; both end at
            // getExpandedHeight.
            if (newLayoutEnabled) {
                animate.add(ViewAnimationUtils.createAnimator(
                        getBottomContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getBottomContainer().getMeasuredHeight() - (int) resources.getDimension(R.dimen.nano_margin),
                        getExpandedHeight(), ANIMATION_DURATION));
                animate.add(ViewAnimationUtils.createAnimator(
                        getMainMenuView(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getBottomContainer().getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            }
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, ANIMATION_DURATION));
            // Leaving BUS_SELECTED adds a second pair of height animators, from the current
            // heights to the same target. Under the new layout both pairs are then present.
            if (getState() == OrderScreen.BUS_SELECTED) {
                animate.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getBottomContainer().getHeight(), getExpandedHeight(), ANIMATION_DURATION));
                animate.add(ViewAnimationUtils.createAnimator(getMainMenuView(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getMainMenuView().getHeight(), getExpandedHeight(), ANIMATION_DURATION));
            }

            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            // The menu fades back in only when leaving BUS_SELECTED; the separator fade-in is
            // added in every case.
            if (getState() == OrderScreen.BUS_SELECTED) {
                fade.add(ViewAnimationUtils.createAnimator(
                        getMainMenuView(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1, ANIMATION_DURATION));
            }
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * From the suggestion screens to address editing. Main content fades, the main container
         * gives exactly getExpandedHeight to the bottom container, then the menu and separator
         * fade in.
         */
        private Queue buildCompactShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            View separator = getMainMenuView().getBottomSeparator();
            int corner = (int) resources.getDimension(R.dimen.normal_margin);
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int auctionsButtonHeight = (int) resources.getDimension(R.dimen.auction_view_height);
            // Example: 1200 - 100 - 16 - 48 - 12 = 1024.
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    height - headerHeight - corner - auctionsButtonHeight - defaultTroubleHeight, ANIMATION_DURATION));
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, ANIMATION_DURATION));
            // The bottom container grows from 0 to 16 + 48 + 12 = 76, the same parts
            // getExpandedHeight adds up, so main plus bottom still fills the 1100 below the
            // header.
            animate.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    0, corner + auctionsButtonHeight + defaultTroubleHeight, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            fade.add(ViewAnimationUtils.createAnimator(getMainMenuView(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * From NOTHING_SELECTED to address editing. Fades content, hands space to the main
         * container and collapses the crew area, then fades the main content, menu and separator
         * back in.
         */
        private Queue buildExtendedShowTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            prepare.add(ViewAnimationUtils.createAnimator(
                    getCrewTypesContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainMenuView(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            View buttonGroup = getMainMenuView().getAdditionalGroup();
            // The larger of the group's measured height and the buttons height, so a collapsed
            // group still counts at the buttons height.
            int buttonsHeight = Math.max(buttonGroup.getMeasuredHeight(), getMainMenuView().getButtonsViewHeight());
            View separator = getMainMenuView().getBottomSeparator();
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The corner radius is subtracted only when payment or the new layout is on.
            int expand = OrderController.getInstance().isPaymentEnabled() || isNewLayoutEnabled() ? defaultTroubleHeight : 0;
            // Example with the new layout: 1200 - 100 - 150 - 12 + 56 = 994. Old layout without
            // payment: 1200 - 100 - 150 - 0 + 12 = 962. Old layout with payment: the radius
            // cancels out, giving 950.
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    height - headerHeight - getBottomContainer().getMeasuredHeight() - expand
                            + (isNewLayoutEnabled() ? buttonsHeight : defaultTroubleHeight), ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                animate.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, buttonsHeight, 0, ANIMATION_DURATION));
            }
            if (MainMenuTransition.this.isCrewVisible()) {
                animate.add(ViewAnimationUtils.createAnimator(
                        getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getCrewTypesContainer().getMeasuredHeight(), 0,
                        ANIMATION_DURATION));
            }
            animate.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, defaultTroubleHeight, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            fade.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            fade.add(ViewAnimationUtils.createAnimator(getMainMenuView(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            fade.add(ViewAnimationUtils.createAnimator(separator,
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * Static entry points used by createDefaultAnimations: queueHide runs buildHideTransition,
         * queueCollapse buildCollapseTransition, queueSlide buildOpenSteps, queueOpen
         * buildSwitchSteps, queueClose buildBusSteps, queueFade buildFullSteps and queueStops
         * buildMainAnimations. The three show variants run the matching show transition.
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
         * From COMBINED_INFO to a selection screen. The main container shrinks by the measured
         * menu height while the bottom container grows from 0 to that same height, then the
         * separator and menu fade in. Example: main 900 and menu 200 give 700 and 200.
         */
        private Queue buildHideTransition(List animations) {
            Queue transition = new LinkedList();
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(
                    getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            int buttonsHeight = ViewAnimationUtils.measureHeight(getMainMenuView());
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    getMainContainer().getMeasuredHeight() - buttonsHeight, ANIMATION_DURATION));
            // This call runs while the queue is built, not inside a batch, so it affects the
            // bottom container before the first batch plays.
            ViewAnimationUtils.hideHeight(getBottomContainer());
            animate.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, ViewAnimationUtils.measureHeight(getMainMenuView()), ANIMATION_DURATION));
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            List fade = new ArrayList();
            fade.add(ViewAnimationUtils.createAnimator(getMainMenuView().getBottomSeparator(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            fade.add(ViewAnimationUtils.createAnimator(getMainMenuView(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, ANIMATION_DURATION));
            transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            return transition;
        }

        /**
         * From SELECTING_CREW_TYPE to a selection screen. Under the old layout only content fades
         * and the main container keeps its height, giving two batches; the new layout adds the
         * group and separator swap and a third fade-in batch.
         */
        private Queue buildCollapseTransition(List animations) {
            Queue transition = new LinkedList();
            View separatorA = getMainMenuView().getBottomSeparator();
            int defaultTroubleHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            if (getState() == OrderScreen.SHOW_STOPS_LIST) {
                resources.getDimension(R.dimen.main_screen_default_corner_radius);
            }
            List prepare = new ArrayList();
            prepare.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0),
                    ViewAnimationUtils.AnimatedProperty.ALPHA,
                    1, 0, ANIMATION_DURATION));
            View buttonGroup = getMainMenuView().getAdditionalGroup();
            if (isNewLayoutEnabled()) {
                prepare.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1,
                        0, ANIMATION_DURATION));
            }
            // The separator's alpha animator is added only while the separator is GONE.
            if (separatorA.getVisibility() == View.GONE) {
                prepare.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        1,
                        0, ANIMATION_DURATION));
            }
            transition.offer(new AnimationBatch(prepare, getAnimationAt(animations, 0)));
            List animate = new ArrayList();
            // Example: with an approximate buttons height of 60 the main container drops from 900
            // to 840 under the new layout.
            int yOffset = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
            animate.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    getMainContainer().getMeasuredHeight() - (isNewLayoutEnabled()
                            ? yOffset : 0),
                    ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                animate.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, defaultTroubleHeight,
                        0, ANIMATION_DURATION));
                animate.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, yOffset, ANIMATION_DURATION));
                // Example: menu 200, offset 60 and radius 12 give 248. The menu takes on the
                // group's height and gives up the separator's.
                animate.add(ViewAnimationUtils.createAnimator(getMainMenuView(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getMainMenuView().getMeasuredHeight(),
                        getMainMenuView().getMeasuredHeight()
                                + yOffset - defaultTroubleHeight, ANIMATION_DURATION));
            }
            transition.offer(new AnimationBatch(animate, getAnimationAt(animations, 1)));
            if (isNewLayoutEnabled()) {
                List fade = new ArrayList();
                fade.add(ViewAnimationUtils.createAnimator(separatorA,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1,
                        ANIMATION_DURATION));
                fade.add(ViewAnimationUtils.createAnimator(buttonGroup,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        0, 1,
                        ANIMATION_DURATION));
                transition.offer(new AnimationBatch(fade, getAnimationAt(animations, 2)));
            }
            return transition;
        }

        /**
         * From the comment, phone, code or bonus screens to a selection screen. Fades the content
         * and separator, then shrinks the main container while the additional group grows to the
         * buttons height and the separator collapses.
         */
        private Queue buildOpenSteps(List animations) {
            Queue steps = new LinkedList();

            //hide main content and the bottom separator
            List firstHideAnimations = new ArrayList();
            View view = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();

            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            firstHideAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            firstHideAnimations.add(createAnimator(bottomSeparator, ALPHA, 1, 0, ANIMATION_DURATION));
            steps.offer(new AnimationBatch(firstHideAnimations, getAnimationAt(animations, 0)));


            //resize main container, additional group and separator
            List overListAnimation = new ArrayList();
            // Example: 1200 - 100 - 2 smallest margin - 150 - 56 + 12 = 904.
            int toHeight = height - headerHeight - (int) resources.getDimension(R.dimen.smallest_margin) - getBottomContainer().getMeasuredHeight() - buttonsViewHeight + radius;
            overListAnimation.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), toHeight, ANIMATION_DURATION));
            overListAnimation.add(createAnimator(view, HEIGHT, 0,  buttonsViewHeight, ANIMATION_DURATION));
            overListAnimation.add(createAnimator(bottomSeparator, HEIGHT, radius, 0, ANIMATION_DURATION));
            steps.offer(new AnimationBatch(overListAnimation, getAnimationAt(animations, 1)));

            // state is the screen being left. queueSlide, the only caller, runs only from these
            // four screens, so on that path this third batch is always added.
            if (state == OrderScreen.ADDING_COMMENT
                    || state == OrderScreen.ADDING_PHONE
                    || state == OrderScreen.CODE_INPUT
                    || state == OrderScreen.BONUS_SELECT) {
                List showFinalAnimation = new ArrayList();
                showFinalAnimation.add(createAnimator(view, ALPHA, 0,  1, ANIMATION_DURATION));
                steps.offer(new AnimationBatch(showFinalAnimation, getAnimationAt(animations, 2)));
            }
            return steps;
        }

        /**
         * From INVOICE_AMOUNT to a selection screen. Hides content, gives the main container the
         * space the crew area does not take, regrows the separator and, under the new layout, the
         * additional group, then fades both in.
         */
        private Queue buildSwitchSteps(List animations) {
            Queue steps = new LinkedList();

            //hide content
            List firstHideAnimations = new ArrayList();
            firstHideAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                firstHideAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, ANIMATION_DURATION));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();

            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            firstHideAnimations.add(createAnimator(bottomSeparator, ALPHA, 1, 0, ANIMATION_DURATION));
            steps.offer(new AnimationBatch(firstHideAnimations, getAnimationAt(animations, 0)));


            // split
            List splitAnimations = new ArrayList();
            View view = getMainMenuView().getAdditionalGroup();
            // The larger of the group's measured height and the buttons height.
            int toHeight =  Math.max(view.getMeasuredHeight(), getMainMenuView().getButtonsViewHeight());
            int finalHeight = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int margin = (int) context.getResources().getDimension(R.dimen.micro_margin);
            int measuredHeight = Math.max(getCrewTypesContainer().getMeasuredHeight(), measureHeight(getMenuSettings()));
            // Example with crew visible: 1200 - 100 - 200 - 24 + 4 = 880. With crew hidden: 1200 -
            // 100 - 150 = 950.
            int bottom = (height - headerHeight - (isCrewVisible() ? 0 : getBottomContainer().getMeasuredHeight()) - (isCrewVisible() ? measuredHeight : 0) - (isCrewVisible() ? finalHeight : 0) + (isCrewVisible() ?  margin : 0));
            // The animator starts at measured height plus toHeight, not the current height.
            // Example: 900 + 56 = 956, going down to 880.
            splitAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight() + toHeight, bottom, ANIMATION_DURATION));
            splitAnimations.add(createAnimator(bottomSeparator, HEIGHT, 0, radius, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                splitAnimations.add(createAnimator(view, HEIGHT, 0, toHeight, ANIMATION_DURATION));
            }
            steps.offer(new AnimationBatch(splitAnimations, getAnimationAt(animations, 1)));


            //show the separator and the additional group
            List secondShowAnimations = new ArrayList();
            // The separator and group fade in under either layout, although the group is resized
            // only under the new one.
            secondShowAnimations.add(createAnimator(bottomSeparator, ALPHA, 0, 1, ANIMATION_DURATION));
            secondShowAnimations.add(createAnimator(view, ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondShowAnimations, getAnimationAt(animations, 2)));
            return steps;
        }

        /**
         * From NOTHING_SELECTED to a selection screen. Two batches: fade the content, then size
         * the main container above the crew area. There is no fade-in batch.
         */
        private Queue buildBusSteps(List animations) {
            Queue steps = new LinkedList();

            // hide content
            List showStepAnimations = new ArrayList();
            showStepAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

            if (isCrewVisible()) {
                View crewPanel = getCrewTypesContainer().getChildAt(0);
                showStepAnimations.add(createAnimator(crewPanel, ALPHA, 1, 0, ANIMATION_DURATION));
            }
            steps.offer(new AnimationBatch(showStepAnimations, getAnimationAt(animations, 0)));


            //resize containers
            List hideStepAnimations = new ArrayList();

            int finalHeight = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int margin = (int) context.getResources().getDimension(R.dimen.micro_margin);

            int measuredHeight = Math.max(getCrewTypesContainer().getMeasuredHeight(), measureHeight(getMenuSettings()));
            // Same as the switch steps except for the bond margin. Example with crew visible: 1200
            // - 100 - 8 - 200 - 24 + 4 = 872; with crew hidden: 950.
            int bottom = (height - headerHeight ) - (isCrewVisible() ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0) -  (isCrewVisible() ? measuredHeight : getBottomContainer().getMeasuredHeight()) -  (isCrewVisible() ? finalHeight : 0) + (isCrewVisible() ?  margin : 0);
            hideStepAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), bottom, ANIMATION_DURATION));

            //collapse the crew types container
            if (isCrewVisible()) {
                hideStepAnimations.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(hideStepAnimations, getAnimationAt(animations, 1)));
            return steps;
        }

        /**
         * Return to NOTHING_SELECTED in the payment table. state is the screen being left, and it
         * decides which views fade and how the lower area is restored.
         */
        private Queue buildFullSteps(List animations) {
            Queue steps = new LinkedList();


            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // Both flags are read once here, so every batch below uses the same values.
            boolean isBottomPanelVisible = shouldShowBottomPanel();
            boolean newLayoutDesignEnabled = isNewLayoutEnabled();

            //hide draggable views
            List hideIntermidateAnimations = new ArrayList();
            hideIntermidateAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

            // Leaving crew type selection or address editing hides the crew child (when the panel
            // is shown) and the menu. Leaving SELECTING_CREW hides only the menu.
            if (state == OrderScreen.SELECTING_CREW_TYPE
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE) {
                if (isBottomPanelVisible) {
                    hideIntermidateAnimations.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                }
                hideIntermidateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 1, 0, ANIMATION_DURATION));
            } else if (state == OrderScreen.SELECTING_CREW) {
                hideIntermidateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 1, 0, ANIMATION_DURATION));
            }

            PropertyAnimator hideSeparator;
            // The old layout fades the separator. The new layout fades the additional group
            // instead, and only when leaving AUCTION.
            if (!newLayoutDesignEnabled) {
                hideSeparator = createAnimator(bottomSeparator, ALPHA, 1, 0, ANIMATION_DURATION);
                hideIntermidateAnimations.add(hideSeparator);
            } else if (state == OrderScreen.AUCTION) {
                hideSeparator = createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, ANIMATION_DURATION);
                hideIntermidateAnimations.add(hideSeparator);
            }

            steps.offer(new AnimationBatch(hideIntermidateAnimations, getAnimationAt(animations, 0)));


            //normalize draggable views
            List normalizeAnimations = new ArrayList();
            //main panel height
            normalizeAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getDragHeight(), ANIMATION_DURATION));
            //bottom panel
            if (isBottomPanelVisible) {
                // The crew area is restored to the larger of the view's original height and its
                // measured child. Example: original 300 and child 280 give 300.
                int originalHeight = getMenuSettings().getViewOriginalHeight();

                int measuredHeight = measureHeight(getCrewTypesContainer().getChildAt(0));
                // Starts from 0 unless leaving BUS_SELECTED, where the container's current height
                // is used.
                normalizeAnimations.add(createAnimator(getCrewTypesContainer(), HEIGHT, state != OrderScreen.BUS_SELECTED ? 0 : getCrewTypesContainer().getHeight(), Math.max(originalHeight, measuredHeight), ANIMATION_DURATION));
                normalizeAnimations.add(createAnimator(getMenuSettings(), HEIGHT,  Math.max(0, getMenuSettings().getHeight()), Math.max(originalHeight, measuredHeight), ANIMATION_DURATION));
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
                // Under the new layout the group returns to the buttons height, and the bottom
                // container and menu both end at buttons height plus expanded height minus radius.
                // Example: 56 + 76 - 12 = 120.
                if (isNewLayoutEnabled()) {
                    //additional group menu
                    normalizeAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), HEIGHT,  getMainMenuView().getAdditionalGroup().getHeight(), getMainMenuView().getButtonsViewHeight(), ANIMATION_DURATION));
                    //bottom container with radius
                    normalizeAnimations.add(createAnimator(getBottomContainer(), HEIGHT,  measureHeight(getBottomContainer()), getMainMenuView().getButtonsViewHeight() + getExpandedHeight() - radius, ANIMATION_DURATION));
                    //initial menu view
                    normalizeAnimations.add(createAnimator(getMainMenuView(), HEIGHT,  measureHeight(getBottomContainer()), getMainMenuView().getButtonsViewHeight() + getExpandedHeight() - radius, ANIMATION_DURATION));
                    //remove radius
                    normalizeAnimations.add(createAnimator(bottomSeparator, HEIGHT,  radius, 0, ANIMATION_DURATION));
                }
            } else {   //menu root container
                // For the other previous screens the bottom container grows from getTopHeight to
                // the menu's size, and only if it is smaller. Example: leaving NOTHING_SELECTED
                // gives 0 to 200. Leaving a selection screen both can be 200, and then no animator
                // is added.
                int topHeight = getTopHeight();
                int bottom = Math.max(measureHeight(getMainMenuView()), getMainMenuView().getHeight());
                if (topHeight < bottom) {
                    normalizeAnimations.add(createAnimator(getBottomContainer(), HEIGHT, topHeight, bottom, ANIMATION_DURATION));
                }
            }
            // Leaving BUS_SELECTED lifts the overlay, and below that the header, by drag height
            // plus original settings height, menu height, normal margin and radius. Example: 240 +
            // 300 + 200 + 16 + 12 = 768.
            if (state == OrderScreen.BUS_SELECTED && getOverlayView() != null) {
                //for a bus order raise the view by its bottom margin
                ViewGroup.MarginLayoutParams mainMenuMarginLayoutParams = (ViewGroup.MarginLayoutParams)  getOverlayView().getLayoutParams();
                normalizeAnimations.add(createAnimator(getOverlayView(), MARGIN_BOTTOM,  mainMenuMarginLayoutParams.bottomMargin, getDragHeight() + getMenuSettings().getViewOriginalHeight() + measureHeight(getMainMenuView()) + (int) resources.getDimension(R.dimen.normal_margin)+ radius, ANIMATION_DURATION));
            }
            if (state == OrderScreen.BUS_SELECTED && getHeaderView() != null) {
                //for a bus order raise the view by its bottom margin
                ViewGroup.MarginLayoutParams mainMenuMarginLayoutParams = (ViewGroup.MarginLayoutParams)  getHeaderView().getLayoutParams();
                normalizeAnimations.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, mainMenuMarginLayoutParams.bottomMargin, getDragHeight() + getMenuSettings().getViewOriginalHeight() + measureHeight(getMainMenuView()) + (int) resources.getDimension(R.dimen.normal_margin)+ radius, ANIMATION_DURATION));
            }



            steps.offer(new AnimationBatch(normalizeAnimations, getAnimationAt(animations, 1)));

            //show draggable views
            List showIntermediateAnimations = new ArrayList();

            // The fade-in list is wider than the fade-out list above: it also covers
            // SELECTING_PAYMENT_OPTIONS and BONUS_SELECT. These fades use 300.
            if (state == OrderScreen.SELECTING_CREW_TYPE
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE
                    || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    ||  state == OrderScreen.BONUS_SELECT) {
                if (isBottomPanelVisible) {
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
                showIntermediateAnimations.add(createAnimator(bottomSeparator, ALPHA, 0, 1, ANIMATION_DURATION));
            }
            if (state == OrderScreen.BUS_SELECTED) {
                showIntermediateAnimations.add(createAnimator(getMainMenuView(), ALPHA, 0, 1, 300));
            }

            // The third batch is offered only when it has at least one animator, so this queue may
            // have two batches.
            if (!showIntermediateAnimations.isEmpty()) {
                steps.offer(new AnimationBatch(showIntermediateAnimations, getAnimationAt(animations, 2)));
            }

            return steps;
        }


        /**
         * The same queue as the suggestion targets.
         */
        public Queue buildSuggestedSteps(List animations) {
            return buildShowTransition(animations);
        }

        /**
         * FRAME_PARTNER in the payment table uses the multi-address fold steps.
         */
        public Queue buildMainSteps(List animations) {
            return getSecondaryAnimations().buildFoldAnimations(animations);
        }

        /**
         * PRE_SCREEN in the payment table uses the multi-address pre-order steps.
         */
        public Queue buildSecondarySteps(List animations) {
            return getSecondaryAnimations().buildPreOrderAnimations(animations);
        }

        /**
         * SHOW_STOPS_LIST after SELECTING_ROUTE. Hides the content and group, then the main
         * container takes the bottom container's height minus the corner, and the draggable
         * container takes the corner.
         */
        public Queue buildCompactSteps(List animations) {
            Queue steps = new LinkedList();

            //1 hide main content
            List hideMainContentAnimations = new ArrayList();
            hideMainContentAnimations.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

            hideMainContentAnimations.add(createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, ANIMATION_DURATION));
            steps.offer(new AnimationBatch(hideMainContentAnimations, getAnimationAt(animations, 0)));


            //grow the main container, collapse the bottom container and open the corner
            List scaleAnimations = new ArrayList();
            int finalHeight = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // Example: main 800, bottom 150 and corner 24 give 926. With the draggable container
            // at 24 the total stays 950.
            int toHeight = getMainContainer().getMeasuredHeight() + getBottomContainer().getMeasuredHeight() - finalHeight;
            scaleAnimations.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), toHeight, ANIMATION_DURATION));
            scaleAnimations.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));

            PropertyAnimator hideCornerAnimator = createAnimator(getDraggableContainer(), HEIGHT, 0, finalHeight, ANIMATION_DURATION);
            scaleAnimations.add(hideCornerAnimator);

            steps.offer(new AnimationBatch(scaleAnimations, getAnimationAt(animations, 1)));
            return steps;
        }


        /**
         * AUCTION target in the payment table. Two batches: fade out, then resize to leave room
         * for the auction popup.
         */
        public Queue buildExpandAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            boolean isNewInterface = isNewLayoutEnabled();
            View additioalGroup = getMainMenuView().getAdditionalGroup();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, ANIMATION_DURATION));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            // A GONE separator gets neither this fade nor the collapse in the next batch.
            if (bottomSeparator.getVisibility() != View.GONE) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 1, 0, ANIMATION_DURATION));
            }
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            }
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            final int invoicePopupMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            final int invoiceCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // The larger of the group's measured height and the buttons height.
            int newAdditionalHeight = Math.max(additioalGroup.getMeasuredHeight(), getMainMenuView().getButtonsViewHeight());
            // Example with the group measured at 56: 1200 - 80 invoice margin - 64 auction - 24
            // corner - 56 + 56 = 1032. With the group measured at 0 the result is 1088.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - invoicePopupMargin - getAuctionHeight() - invoiceCornerRadius - getMainMenuView().getAdditionalGroup().getMeasuredHeight() + newAdditionalHeight, ANIMATION_DURATION));
            if (bottomSeparator.getVisibility() != View.GONE) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, (int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, ANIMATION_DURATION));
            }
            if (isNewInterface) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, newAdditionalHeight, 0, ANIMATION_DURATION));
            }
            // The crew container collapses only with fewer than two options and visible crew
            // types.
            if (!hasMultipleOptions() && isCrewVisible()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            }
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }

        public Queue buildPrimaryAnimations(List states) {

            return getSecondaryAnimations().buildCollapseAnimations(states);
        }

        /**
         * SHOW_STOPS_LIST from any screen but SELECTING_ROUTE. Fades crew content, fits the
         * draggable container to the corner, gives the main container the full height below the
         * header, and collapses the bottom container, plus the crew container when leaving
         * BUS_SELECTED.
         */
        public Queue buildBusAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            // This dimension is read from the application instance's resources rather than the
            // inherited field.
            final int invoiceCornerRadius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getDraggableContainer(), HEIGHT, getDraggableContainer().getHeight(), invoiceCornerRadius, ANIMATION_DURATION));
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight, ANIMATION_DURATION));

            if (getState() == BUS_SELECTED) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            }

            secondStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;

        }

        public Queue buildSecondaryAnimations(List animationStates) {

            return compactAnimations.buildSelectingSteps(animationStates);
        }

        /**
         * INVOICE_AMOUNT target. Like buildExpandAnimations, but it neither adds the group height
         * back nor collapses the crew area.
         */
        public Queue buildInvoiceCollapseAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();

            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainMenuView().getAdditionalGroup(), ALPHA, 1, 0, ANIMATION_DURATION));
            }
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            if (bottomSeparator.getVisibility() != View.GONE) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 1, 0, ANIMATION_DURATION));
            }

            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();

            final int invoicePopupMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            final int invoiceCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // Example: 1200 - 80 - 64 - 24 - 56 = 976.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - invoicePopupMargin - getAuctionHeight() - invoiceCornerRadius - getMainMenuView().getAdditionalGroup().getMeasuredHeight(), ANIMATION_DURATION
            ));
            if (bottomSeparator.getVisibility() != View.GONE) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, (int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, ANIMATION_DURATION));
            }
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }


        /**
         * OFFER in the payment table reuses the multi-address collapse steps.
         */
        public Queue buildSimpleAnimations(List animationStates) {

            return getSecondaryAnimations().buildCollapseAnimations(animationStates);
        }


        /**
         * PARTNER uses the same steps as SELECTING_CREW.
         */
        public Queue buildAlternateAnimations(List animationStates) {

            return buildThreeStepAnimations(animationStates);
        }

        /**
         * COMBINED_INFO target. Fades all three contents, then the main container fills the space
         * below the header while the crew and bottom containers collapse.
         */
        public Queue buildTwoStepAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            }
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            // Example: leaving NOTHING_SELECTED gives 1100; leaving any other screen gives 1100 -
            // 4 tiny margin = 1096.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - ((getState() == NOTHING_SELECTED)
                    ? 0
                    : (int) resources.getDimension(R.dimen.tiny_margin)), ANIMATION_DURATION));
            if (isCrewVisible()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            }
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            return batchesQueue;
        }

        /**
         * SELECTING_CREW and PARTNER targets. Fades out, sizes the main container above the
         * expanded lower area and the crew area, then fades the crew, bottom content and separator
         * back in.
         */
        public Queue buildThreeStepAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();
            View additioalGroup = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, ANIMATION_DURATION));
            }
            if (isCrewVisible()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            }
            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            // Example with crew visible: 1200 - 100 - 76 - max(200, 180) = 824. Hidden with the
            // container at 0 and the view at 180: the view height is subtracted and added back,
            // giving 1024.
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getExpandedHeight() - Math.max(getCrewTypesContainer().getMeasuredHeight(), ViewAnimationUtils.measureHeight(getMenuSettings())) + (!isCrewVisible() ? ViewAnimationUtils.measureHeight(getMenuSettings()) : 0), ANIMATION_DURATION));
            secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, buttonsViewHeight, 0, ANIMATION_DURATION));

            secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, 0, separatorHeight, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            List thirdStepQueue = new ArrayList<>();
            if (isCrewVisible()) {
                thirdStepQueue.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));
            }
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(getBottomContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 0, 1, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(thirdStepQueue, getAnimationAt(states, 2)));

            return batchesQueue;
        }

        /**
         * To address editing from a selection screen. The main container ends at height minus
         * header minus expanded height, 1024 in the example; the group collapses under the new
         * layout while the separator grows, then the separator fades in.
         */
        public Queue buildCollapseAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            View additioalGroup = getMainMenuView().getAdditionalGroup();
            int buttonsViewHeight = getMainMenuView().getButtonsViewHeight();
            View bottomSeparator = getMainMenuView().getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepQueue = new ArrayList<>();
            firstStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                firstStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, ALPHA, 1, 0, ANIMATION_DURATION));
            }

            batchesQueue.offer(new AnimationBatch(firstStepQueue, getAnimationAt(states, 0)));

            List secondStepQueue = new ArrayList<>();
            secondStepQueue.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getExpandedHeight(), ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                secondStepQueue.add(ViewAnimationUtils.createAnimator(additioalGroup, HEIGHT, buttonsViewHeight, 0, ANIMATION_DURATION));
            }
            secondStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, HEIGHT, 0, separatorHeight, ANIMATION_DURATION));

            batchesQueue.offer(new AnimationBatch(secondStepQueue, getAnimationAt(states, 1)));

            List thirdStepQueue = new ArrayList<>();
            thirdStepQueue.add(ViewAnimationUtils.createAnimator(bottomSeparator, ALPHA, 0, 1, ANIMATION_DURATION));
            batchesQueue.offer(new AnimationBatch(thirdStepQueue, getAnimationAt(states, 2)));

            return batchesQueue;
        }
    }

    /**
     * Queues used mainly by the multi-address table; the payment and destinations tables also
     * forward to several of them.
     */
    private class InputAnimations {

        /**
         * Entry points used by createSecondaryAnimations; they only forward to a builder.
         */
        static Queue queueFirst(InputAnimations animations, List list) {
            return animations.buildInputAnimations(list);
        }

        static Queue queueSecond(InputAnimations animations, List list) {
            return animations.buildShowAnimations(list);
        }

        static Queue queueThird(InputAnimations animations, List list) {
            return animations.buildHideAnimations(list);
        }


        /**
         * 1. hide old elements
         * 2. show container with new elements and hide container with old elements, change height for buttons container
         * 3. show new elements
         */

        private Queue buildInputAnimations(List states) {
            Queue<AnimationBatch> batchesQueue = new LinkedList<>();

            View separator = getMainMenuView().getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The corner changes only under the new layout, with crew not hidden, when the comment
            // or phone screen is the one being left.
            final boolean shouldChangeCornerRadius = isNewLayoutEnabled() && !checkCrewHidden() && (getState() == ADDING_COMMENT || getState() == ADDING_PHONE);
            final int newCornerHeight = shouldChangeCornerRadius ? cornerRadius : 0;

            List queueFirst = new ArrayList<>();
            queueFirst.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
            queueFirst.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, ANIMATION_DURATION));
            View findOrderTabsView = getCrewTypesContainer().getChildAt(0);

            if (findOrderTabsView != null) {
                queueFirst.add(ViewAnimationUtils.createAnimator(findOrderTabsView, ALPHA, 1, 0, ANIMATION_DURATION));
            }

            if (isNewLayoutEnabled() && !isCrewVisible()) {
                queueFirst.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, ANIMATION_DURATION));
            }

            batchesQueue.offer(new AnimationBatch(queueFirst, getAnimationAt(states, 0)));

            List queueSecond = new ArrayList<>();
            // This local height is the crew child's measured height and hides the screen height
            // field for the rest of the method.
            int height = ViewAnimationUtils.measureHeight(getCrewTypesContainer().getChildAt(0));
            queueSecond.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), HEIGHT, 0, height, ANIMATION_DURATION));
            queueSecond.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), HEIGHT, 0, height, ANIMATION_DURATION));

            if (!isNewLayoutEnabled()) {
                queueSecond.add(ViewAnimationUtils.createAnimator(separator, HEIGHT, cornerRadius, 0, ANIMATION_DURATION));
            }
            // Example: main 900, child 180, corner change on: 900 - 180 - 12 = 708. With it off:
            // 720.
            queueSecond.add(ViewAnimationUtils.createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getMainContainer().getMeasuredHeight() - height - newCornerHeight, ANIMATION_DURATION));

            if (shouldChangeCornerRadius) {
                queueSecond.add(ViewAnimationUtils.createAnimator(separator, HEIGHT, separator.getHeight(), cornerRadius, ANIMATION_DURATION));
            }

            if (shouldChangeCornerRadius) {
                // The menu's height starts from the bottom container's measured height and gains
                // the radius.
                queueSecond.add(ViewAnimationUtils.createAnimator(getMainMenuView(), HEIGHT, getBottomContainer().getMeasuredHeight(), getBottomContainer().getMeasuredHeight() + cornerRadius, ANIMATION_DURATION));
            }

            batchesQueue.offer(new AnimationBatch(queueSecond, getAnimationAt(states, 1)));

            List queueThird = new ArrayList<>();
            queueThird.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));
            if (isNewLayoutEnabled() && !isCrewVisible()) {
                queueThird.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, ANIMATION_DURATION));
            }
            batchesQueue.offer(new AnimationBatch(queueThird, getAnimationAt(states, 2)));

            return batchesQueue;
        }


        /**
         * Reached through queueSecond when leaving NOTHING_SELECTED under the new layout.
         */
        private Queue buildShowAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final View insets = getMainMenuView().getBottomSeparator();
            final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            // Step 1, hide previous content
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

                // With fewer than two options the crew area fades and collapses. With two or more
                // it stays and fades in again in step 3.
                if (!hasMultipleOptions() && isCrewVisible()) {
                    hideContent.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                }

                if (isNewLayoutEnabled() && (isCrewVisible() || checkCrewHidden())) {
                    hideContent.add(createAnimator(insets, ALPHA,1, 0, ANIMATION_DURATION));
                }
                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations,0));
                q.offer(batch);
            }
            // Step 2, show/hide fields
            {
                List positionContainers = new ArrayList<>();

                // Example with the new layout, crew visible and one option: 1200 - 100 + 8 - 200 +
                // 200 - 150 + 0 + 12 = 970. With two options the +200 drops, giving 770. Crew
                // neither visible nor hidden: 1200 - 100 + 8 - 120 tabs - 150 + 56 + 12 = 906.
                int mainGroupHeight = height - headerHeight
                        + (int) context.getResources().getDimension(R.dimen.small_margin)
                        - (isCrewVisible() ? getCrewTypesContainer().getMeasuredHeight() : isNewLayoutEnabled() ? measureHeight(getMenuCallbacks()) : 0)
                        + (!hasMultipleOptions() && isCrewVisible() ? getCrewTypesContainer().getMeasuredHeight() : 0)
                        - getBottomContainer().getMeasuredHeight()
                        + (isNewLayoutEnabled() && !isCrewVisible() && !checkCrewHidden() ? getMainMenuView().getButtonsViewHeight() : 0)
                        + cornerRadiusValue;

                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), mainGroupHeight, ANIMATION_DURATION));

                if (!hasMultipleOptions() && isCrewVisible()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
                }

                if (isNewLayoutEnabled() && (isCrewVisible() || checkCrewHidden())) {
                    positionContainers.add(createAnimator(insets, HEIGHT, cornerRadiusValue, 0, ANIMATION_DURATION));
                }

                // Under the old layout additional stays 0, and this animator's start and end
                // values are equal.
                if (isCrewVisible()) {
                    int additional = 0;
                    if (isNewLayoutEnabled() && isCrewVisible()) {
                        additional = cornerRadiusValue;
                    }

                    positionContainers.add(createAnimator(getBottomContainer(), HEIGHT,
                            measureHeight(getBottomContainer()),
                            measureHeight(getBottomContainer()) - additional,
                            ANIMATION_DURATION));
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));

                // Step 3, fading in additional info
                if (hasMultipleOptions()) {
                    List fadeInGroup = new ArrayList<>();
                    fadeInGroup.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
                }
            }

            return q;
        }

        /**
         * Reached through queueThird when leaving SELECTING_CREW_TYPE under the new layout. Three
         * batches; the last fades the payment tabs in.
         */
        private Queue buildHideAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final View insets = getMainMenuView().getBottomSeparator();

            // Step 1 hide fields
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                int cornerRadius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);

                List positionContainers = new ArrayList<>();
                int menuCallbacksHeight = measureHeight(getMenuCallbacks());

                // With two or more options the crew container grows to the tabs' height.
                if (hasMultipleOptions()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, 0, menuCallbacksHeight, ANIMATION_DURATION));
                }

                positionContainers.add(createAnimator(insets, HEIGHT, cornerRadiusValue, 0, ANIMATION_DURATION));
                positionContainers.add(createAnimator(getDraggableContainer(), HEIGHT, 0, cornerRadius, ANIMATION_DURATION));
                // Example: main 900, tabs 120, main corner 24, radius 12. With options: 900 - 120
                // - 24 + 12 = 768; without: 888.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), getMainContainer().getMeasuredHeight() - (!hasMultipleOptions() ? 0 : menuCallbacksHeight) - cornerRadius + cornerRadiusValue, ANIMATION_DURATION));
                // In multi-address mode the bottom container and menu move to the auction height,
                // 64 in the example.
                if (OrderController.getInstance().isMultiAddressEnabled()) {

                    positionContainers.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getHeight(), getAuctionHeight(), ANIMATION_DURATION));
                    positionContainers.add(createAnimator(getMainMenuView(), HEIGHT, getMainMenuView().getHeight(), getAuctionHeight(), ANIMATION_DURATION));

                }
                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));

                // Step 3, fading in additional info
                {
                    List fadeInGroup = new ArrayList<>();
                    fadeInGroup.add(createAnimator(getMenuCallbacks(), ALPHA, 0, 1, ANIMATION_DURATION));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
                }
            }

            return q;
        }

        /**
         * Suggestion screens to address editing reuse the payment table's compact show.
         */
        public Queue buildDefaultAnimations(List selectedAnimations) {
            return ExpandAnimations.queueCompactShow(getMainAnimations(), selectedAnimations);
        }

        /**
         * NOTHING_SELECTED to address editing. The crew child fades in every case, but its
         * container collapses only when crew types are visible. Main content fades back in at the
         * end.
         */
        public Queue buildNoCrewAnimations(List selectedAnimations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1 hide fields
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                hideContent.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(selectedAnimations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                final int cornerRadiusValue = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
                List positionContainers = new ArrayList<>();
                // Example: 1200 - 100 - 150 - 12 = 938 with payment on, 950 with it off.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - getBottomContainer().getMeasuredHeight() - (!OrderController.getInstance().isPaymentEnabled() ? 0 : cornerRadiusValue), ANIMATION_DURATION));
                if (isCrewVisible()) {
                    positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(selectedAnimations, 1)));

                // Step 3, fading in additional info
                {
                    List fadeInGroup = new ArrayList<>();
                    fadeInGroup.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));

                    q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(selectedAnimations, 2)));
                }
            }
            return q;
        }

        /**
         * AUCTION uses the BUS_SELECTED steps.
         */
        public Queue buildHeaderAnimations(List selectedAnimations) {
            return buildExpandedAnimations(selectedAnimations);
        }

        /**
         * BECOME_DRIVER uses the fold steps.
         */
        public Queue buildTransitionAnimations(List selectedAnimations) {
            return buildFoldAnimations(selectedAnimations);
        }

        /**
         * Comment, phone, code and bonus targets. The main container collapses to 0, the crew area
         * opens to the view's original height, and the overlay and header margins follow.
         */
        public Queue buildSelectingCrewAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();
            final View insets = getMainMenuView().getBottomSeparator();

            // Step 1, hide previous content
            {
                List hideContent = new ArrayList<>();
                hideContent.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                hideContent.add(createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                hideContent.add(createAnimator(insets, ALPHA, 1, 0, ANIMATION_DURATION));
                AnimationBatch batch = new AnimationBatch(hideContent, getAnimationAt(animations, 0));
                q.offer(batch);
            }

            // Step 2, show/hide fields
            {
                List positionContainers = new ArrayList<>();
                // This step starts from current heights, not measured ones.
                positionContainers.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getHeight(), 0, ANIMATION_DURATION));
                positionContainers.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getHeight(), (int) resources.getDimension(R.dimen.normal_margin), ANIMATION_DURATION));
                positionContainers.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getHeight(), getMenuSettings().getViewOriginalHeight(), ANIMATION_DURATION));
                positionContainers.add(createAnimator(getMenuSettings(), HEIGHT, getCrewTypesContainer().getHeight(), getMenuSettings().getViewOriginalHeight(), ANIMATION_DURATION));

                if (getOverlayView() != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getOverlayView().getLayoutParams();
                    if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                        // Leaving SELECTING_CREW_TYPE sets the margin to a fresh value. Example:
                        // 24 × 3 + 300 + 16 = 388.
                        positionContainers.add(createAnimator(getOverlayView(), MARGIN_BOTTOM, params.bottomMargin, (measureHeight(getDraggableContainer()) * 3 + getMenuSettings().getViewOriginalHeight()) + (int) resources.getDimension(R.dimen.normal_margin), ANIMATION_DURATION));
                    } else {
                        // Otherwise the margin drops by the main and bottom heights. Example: 1100
                        // - 900 - 150 + 16 = 66.
                        positionContainers.add(createAnimator(getOverlayView(), MARGIN_BOTTOM, params.bottomMargin, params.bottomMargin - getMainContainer().getHeight() - getBottomContainer().getHeight() + (int) resources.getDimension(R.dimen.normal_margin), ANIMATION_DURATION));
                    }
                }

                if (getHeaderView() != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getHeaderView().getLayoutParams();
                    if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                        positionContainers.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, params.bottomMargin, (measureHeight(getDraggableContainer()) * 3  + getMenuSettings().getViewOriginalHeight()) + (int) resources.getDimension(R.dimen.normal_margin), ANIMATION_DURATION));
                    } else {
                        positionContainers.add(createAnimator(getHeaderView(), MARGIN_BOTTOM, params.bottomMargin, params.bottomMargin - getMainContainer().getHeight() - getBottomContainer().getHeight() + (int) resources.getDimension(R.dimen.normal_margin), ANIMATION_DURATION));
                    }
                }

                q.offer(new AnimationBatch(positionContainers, getAnimationAt(animations, 1)));
            }

            // Step 3, fading in additional info
            if (getState() == OrderScreen.SELECTING_CREW_TYPE) {
                // Crew content fades in only when leaving SELECTING_CREW_TYPE; otherwise the queue
                // has two batches.
                List fadeInGroup = new ArrayList<>();
                fadeInGroup.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 0, 1, ANIMATION_DURATION));

                q.offer(new AnimationBatch(fadeInGroup, getAnimationAt(animations, 2)));
            }
            return q;
        }

        /**
         * COMBINED_INFO target: two batches, with no fade-in.
         */
        public Queue buildCompactAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1, hide previous views
            {
                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

                if (isCrewVisible()) {
                    hideContainer.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                }
                hideContainer.add(createAnimator(getBottomContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));

                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 0)));
            }

            {
                // Example: 8 dp at density 2 is 16 px, so the main container ends at 1200 - 100 -
                // 16 = 1084.
                int additionalMapShift = DisplayUtils.dpToPxInt(8);

                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(), height - headerHeight - additionalMapShift, ANIMATION_DURATION));
                if (isCrewVisible()) {
                    hideContainer.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
                }
                hideContainer.add(createAnimator(getBottomContainer(), HEIGHT, getBottomContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 1)));
            }
            return q;
        }

        /**
         * BUS_SELECTED and AUCTION targets, two batches.
         */
        public Queue buildExpandedAnimations(List animations) {
            Queue<AnimationBatch> q = new LinkedList<>();

            // Step 1, hide previous views
            {
                List hideContainer = new ArrayList<>();
                hideContainer.add(createAnimator(getMainContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                hideContainer.add(createAnimator(getCrewTypesContainer().getChildAt(0), ALPHA, 1, 0, ANIMATION_DURATION));
                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 0)));
            }

            {
                // This local height is the invoice margin and hides the field; the screen height
                // is reached as MainMenuTransition.this.height.
                int height = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
                int value = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

                List hideContainer = new ArrayList<>();
                // Example: 1200 - 80 - 64 - 24 - 2 × 56 + 200 = 1120.
                hideContainer.add(createAnimator(getMainContainer(), HEIGHT, getMainContainer().getMeasuredHeight(),
                        MainMenuTransition.this.height - height - getAuctionHeight() - value - getMainMenuView().getAdditionalGroup().getMeasuredHeight() * 2 + getCrewTypesContainer().getMeasuredHeight(), ANIMATION_DURATION));
                hideContainer.add(createAnimator(getCrewTypesContainer(), HEIGHT, getCrewTypesContainer().getMeasuredHeight(), 0, ANIMATION_DURATION));
                // The tabs' height starts from the crew types view's measured height.
                hideContainer.add(createAnimator(getMenuCallbacks(), HEIGHT, getMenuSettings().getMeasuredHeight(), 0, ANIMATION_DURATION));

                q.offer(new AnimationBatch(hideContainer, getAnimationAt(animations, 1)));
            }
            return q;
        }


        /**
         * Leaving COMBINED_INFO for a selection screen under the new layout. The main container
         * shrinks by menu plus tabs minus radius while the bottom and crew containers grow, then
         * content fades in with duration 100.
         */
        public Queue createOpenTransitions(List animators) {
            Queue transitions = new LinkedList();
            View separator = getButtonsGroup().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean newLayout = isNewLayoutEnabled();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 100));
            transitions.offer(new AnimationBatch(animators1, getAnimationAt(animators, 0)));
            if (!newLayout) {
                animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }
            List animators2 = new ArrayList();
            int buttonsHeight = ViewAnimationUtils.measureHeight(getButtonsGroup());
            // Example: menu 200, tabs 120, radius 12 give 308 under the new layout and 200 under
            // the old one.
            int endHeight = newLayout
                    ? buttonsHeight + ViewAnimationUtils.measureHeight(getMenuCallbacks()) - radius
                    : buttonsHeight;
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(),
                    getMainContainer().getMeasuredHeight() - endHeight, ANIMATION_DURATION));
            animators2.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, radius, 0, ANIMATION_DURATION));
            // Both hideHeight calls run while the queue is built, before any batch plays.
            ViewAnimationUtils.hideHeight(getBottomContainer());
            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                    ViewAnimationUtils.measureHeight(getButtonsGroup()) - radius, ANIMATION_DURATION));
            ViewAnimationUtils.hideHeight(getCrewTypesContainer());
            animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                    ViewAnimationUtils.measureHeight(getMenuCallbacks()), ANIMATION_DURATION));
            transitions.offer(new AnimationBatch(animators2, getAnimationAt(animators, 1)));
            List animators3 = new ArrayList();
            animators3.add(ViewAnimationUtils.createAnimator(getMainContainer().getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            if (newLayout) {
                animators3.add(ViewAnimationUtils.createAnimator(getMenuCallbacks(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            }
            animators3.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 100));
            transitions.offer(new AnimationBatch(animators3, getAnimationAt(animators, 2)));
            return transitions;
        }

        /**
         * Return to NOTHING_SELECTED in the multi-address table, branching on the screen being
         * left.
         */
        public Queue createFullTransitions(List animators) {
            Queue transitions = new LinkedList();
            View separator = getButtonsGroup().getBottomSeparator();
            int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            // Records whether a menu fade-out was added; this later decides whether the middle
            // step resizes the lower area.
            boolean isWithoutButtons = false;
            if (isNewLayoutEnabled()) {
                animators1.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer()
                        .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                if (isNewLayoutEnabled() && isCrewVisible()
                        && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                        || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                }
            }
            if (getState() == OrderScreen.FRAME_PARTNER && !hasCrewGroupLink()) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                isWithoutButtons = true;
            }
            if (OrderController.getInstance().isMultiAddressEnabled() && getState() == OrderScreen.BUS_SELECTED) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                isWithoutButtons = true;
            }
            if (getState() == OrderScreen.BUS_SELECTED) {
                animators1.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                isWithoutButtons = true;
            }
            // Applies only when leaving SELECTING_CREW_TYPE with a zero-height menu and no earlier
            // fade-out.
            if (!isWithoutButtons && getButtonsGroup().getHeight() == 0
                    && getState() == OrderScreen.SELECTING_CREW_TYPE) {
                animators1.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
                isWithoutButtons = true;
            }
            transitions.offer(new AnimationBatch(animators1, getAnimationAt(animators, 0)));
            List animators2 = new ArrayList();
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(), getDragHeight(), ANIMATION_DURATION));

            // This local 0 hides the screen height field; it is the crew container's target
            // further down.
            int height = 0;
            // The smaller of the top height and the menu's current height. Example: 76 and 0 give
            // 0.
            int buttonsGroupHeight = Math.min(getTopHeight(), getButtonsGroup().getHeight());
            int selectedPanelHeight = ViewAnimationUtils.measureHeight(getButtonsGroup());

            // False for the suggestion screens, FRAME_PARTNER, PARTNER without a link, and a
            // zero-height menu when leaving SELECTING_CREW_TYPE. Those cases take the else-if,
            // which grows the bottom container when it is shorter than the measured menu.
            if (getState() != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && getState() != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && getState() != OrderScreen.FRAME_PARTNER
                    && (getState() != OrderScreen.PARTNER || hasCrewGroupLink())
                    && (!isWithoutButtons || getButtonsGroup().getHeight() != 0
                    || getState() != OrderScreen.SELECTING_CREW_TYPE)) {
                // When crew types are not visible and a selection screen is being left, the crew
                // container collapses instead.
                if (isCrewVisible() || (getState() != OrderScreen.SELECTING_REQUIREMENTS
                        && getState() != OrderScreen.SELECTING_PAYMENT_OPTIONS
                        && getState() != OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    // Only leaving BUS_SELECTED adds animators in this branch. The header and
                    // overlay move to the same total. Example: 240 + 300 + 200 + 16 + 12 = 768.
                    if (getState() == OrderScreen.BUS_SELECTED) {
                        if (getHeaderView() != null) {
                            ViewGroup.MarginLayoutParams hlp = (ViewGroup.MarginLayoutParams) getHeaderView().getLayoutParams();
                            animators2.add(ViewAnimationUtils.createAnimator(getHeaderView(),
                                    ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                                    hlp.bottomMargin,
                                    getDragHeight() +
                                            (getMenuSettings().getViewOriginalHeight()
                                                    + ViewAnimationUtils.measureHeight(getButtonsGroup()) + (int) resources.getDimension(R.dimen.normal_margin) + radius)
                                    , ANIMATION_DURATION));
                        }
                        if (getOverlayView() != null) {
                            ViewGroup.MarginLayoutParams olp = (ViewGroup.MarginLayoutParams) getOverlayView().getLayoutParams();
                            animators2.add(ViewAnimationUtils.createAnimator(getOverlayView(),
                                    ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                                    olp.bottomMargin,
                                    getDragHeight() +
                                            (getMenuSettings().getViewOriginalHeight() + ViewAnimationUtils.measureHeight(getButtonsGroup()) + (int) resources.getDimension(R.dimen.normal_margin)) + radius
                                    , ANIMATION_DURATION));
                        }
                        // In multi-address mode the bottom container and menu are also set to
                        // getExpandedHeight.
                        if (OrderController.getInstance().isMultiAddressEnabled()) {
                            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                                    getBottomContainer().getHeight(), getExpandedHeight(), ANIMATION_DURATION));
                            animators2.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                                    getButtonsGroup().getHeight(), getExpandedHeight(),
                                    ANIMATION_DURATION));
                        }
                    }
                } else {
                    animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                            ViewAnimationUtils.AnimatedProperty.HEIGHT,
                            getCrewTypesContainer().getMeasuredHeight(), height, ANIMATION_DURATION));
                }
            } else if (buttonsGroupHeight < selectedPanelHeight) {
                // Example: from 0 up to 200.
                animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        buttonsGroupHeight, selectedPanelHeight, ANIMATION_DURATION));
            }
            // The separator grows back when a selection screen with visible crew is left under the
            // new layout.
            if (isNewLayoutEnabled() && isCrewVisible()
                    && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                    || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                animators2.add(ViewAnimationUtils.createAnimator(separator,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,0, radius, ANIMATION_DURATION));
            }
            // In destinations mode the crew container grows from 0 to its child's measured height.
            if (JaldaToRepository.getInstance().isUseDestinations()
                    && isCrewVisible()) {
                animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
                        ViewAnimationUtils.measureHeight(getCrewTypesContainer().getChildAt(0)),
                        ANIMATION_DURATION));
            }
            transitions.offer(new AnimationBatch(animators2, getAnimationAt(animators, 1)));
            List animators3 = new ArrayList();
            // The third batch branches on the screen being left; its fades use 300.
            if (getState() == OrderScreen.SELECTING_CREW_TYPE
                    || getState() == OrderScreen.EDITING_ALL_ADDRESS
                    || getState() == OrderScreen.ADDING_ENTRANCE
                    || getState() == OrderScreen.FRAME_PARTNER
                    || (getState() == OrderScreen.PARTNER && !hasCrewGroupLink())) {
                if (shouldShowBottomPanel()) {
                    animators3.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer().getChildAt(0),
                            ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                    if (separator.getAlpha() < 1) {
                        animators3.add(ViewAnimationUtils.createAnimator(separator,
                                ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                    }
                }
                animators3.add(ViewAnimationUtils.createAnimator(getButtonsGroup(),
                        ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                // For FRAME_PARTNER, or PARTNER without a link, the menu's first child also fades
                // in.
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
                    // Other screens return with only two batches.
                    return transitions;
                }
            }
            transitions.offer(new AnimationBatch(animators3, getAnimationAt(animators, 2)));
            return transitions;
        }

        /**
         * Leaving INVOICE_AMOUNT for a selection screen under the new layout. Fades the main
         * content and crew types view, then sizes the main container, crew container and tabs.
         */
        public Queue createCompactTransitions(List animators) {
            Queue transitions = new LinkedList();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            animators1.add(ViewAnimationUtils.createAnimator(getMenuSettings(),
                    ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            transitions.offer(new AnimationBatch(animators1, getAnimationAt(animators, 0)));
            List animators2 = new ArrayList();
            // Example: height 1200, topOffset 100, settings 300 and auction 50 give a main
            // container height of 750.
            int compactHeight = height - getTopHeight() - getMenuSettings().getViewOriginalHeight() - getAuctionHeight();
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getMeasuredHeight(), compactHeight, ANIMATION_DURATION));
            animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getCrewTypesContainer().getMeasuredHeight(), getMenuSettings().getViewOriginalHeight(), ANIMATION_DURATION));
            // The tabs start from the crew container's measured height and end at the crew types
            // view's original height, like the container.
            animators2.add(ViewAnimationUtils.createAnimator(getMenuCallbacks(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getCrewTypesContainer().getMeasuredHeight(), getMenuSettings().getViewOriginalHeight(), ANIMATION_DURATION));
            transitions.offer(new AnimationBatch(animators2, getAnimationAt(animators, 1)));
            return transitions;
        }

        /**
         * Builds two steps: fade out the main, bottom and crew-types content, then grow the main
         * container to height while the bottom container, and with the new layout the
         * crew-types container, collapse to zero.
         */
        public Queue createBasicTransitions(List animators) {
            Queue transitions = new LinkedList();
            List animators1 = new ArrayList();
            animators1.add(ViewAnimationUtils.createAnimator(getMainContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            animators1.add(ViewAnimationUtils.createAnimator(getBottomContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            animators1.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer()
                    .getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            transitions.offer(new AnimationBatch(animators1, getAnimationAt(animators, 0)));
            List animators2 = new ArrayList();
            // The main container's target is the full height field, without subtracting
            // headerHeight.
            animators2.add(ViewAnimationUtils.createAnimator(getMainContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getMainContainer().getHeight(),
                    height, ANIMATION_DURATION));
            if (isNewLayoutEnabled()) {
                animators2.add(ViewAnimationUtils.createAnimator(getCrewTypesContainer(),
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        getCrewTypesContainer().getHeight(), 0, ANIMATION_DURATION));
            }
            animators2.add(ViewAnimationUtils.createAnimator(getBottomContainer(),
                    ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    getBottomContainer().getHeight(), 0, ANIMATION_DURATION));
            transitions.offer(new AnimationBatch(animators2, getAnimationAt(animators, 1)));
            return transitions;
        }

        /**
         * PARTNER target. Whether the crew type has a partner link decides the fade target, the
         * main container's target and whether a third batch exists.
         */
        public Queue<AnimationBatch> buildOpenAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, ANIMATION_DURATION));
            // Without a link the bottom content fades; with one, the separator fades.
            animators.add(ViewAnimationUtils.createAnimator(!hasCrewGroupLink() ? bottomContainer.getChildAt(0) :
                    buttons.getBottomSeparator(), ALPHA, 1, 0, ANIMATION_DURATION));
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            // Starts from at least the drag height. Example: with a link the target is 1200 - 76 =
            // 1124; without one it is 1200.
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    Math.max(getDragHeight(), mainContainer.getMeasuredHeight()),
                            height - (hasCrewGroupLink() ? getExpandedHeight() : 0), ANIMATION_DURATION));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            final View separator = buttons.getBottomSeparator();
            // Without a link the bottom container collapses from getExpandedHeight. With a link,
            // an empty bottom container and the feature on, it opens to that height, and the
            // separator grows to the radius if it is shorter.
            if (!hasCrewGroupLink())
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, getExpandedHeight(), 0, ANIMATION_DURATION));
            else if (bottomContainer.getChildAt(0) == null && OrderController.getInstance().isFeatureOn()) {
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, 0, getExpandedHeight(), ANIMATION_DURATION));

                final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
                if (separator.getHeight() < cornerRadius) {
                    animators.add(ViewAnimationUtils.createAnimator(separator,
                            HEIGHT, separator.getHeight(), cornerRadius, ANIMATION_DURATION));
                }
            }
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            // The separator fades back in only when there is a link.
            if (hasCrewGroupLink()) {
                animators = new ArrayList<>();
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, ANIMATION_DURATION));

                batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));
            }

            return batches;
        }

        /**
         * Used for INVOICE_AMOUNT and BECOME_DRIVER in the multi-address table and for
         * FRAME_PARTNER in the payment table. Two batches: fade out, then give the main container
         * the full height.
         */
        public Queue<AnimationBatch> buildFoldAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(buttons, ALPHA, 1, 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    Math.max(getDragHeight(), mainContainer.getMeasuredHeight()), height, ANIMATION_DURATION));
            if (isCrewVisible())
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            // The bottom container collapses only if it has height.
            if (bottomContainer.getHeight() > 0)
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer,
                        HEIGHT, bottomContainer.getHeight(), 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            return batches;
        }

        /**
         * SELECTING_CREW_TYPE from BUS_SELECTED when isCrewSelected is false.
         */
        public Queue<AnimationBatch> buildSelectionAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            final View separator = buttons.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 1, 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            final boolean isPreOrderEnabled = isPreOrderEnabled();
            final int slideOffset = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // A long selection needs pre-order on, crew not hidden, the manager inactive, and a
            // selection screen as the screen being left.
            final boolean isLongSelection = isPreOrderEnabled && !checkCrewHidden()
                    && !CrewTypeManager.getInstance().isActive(true)
                    && (state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || state == OrderScreen.SELECTING_PRE_ORDER_TIME
                        || state == OrderScreen.SELECTING_REQUIREMENTS);
            // On a long selection the main container grows by the corner radius taken from the views below
            final int cornerOffset = isLongSelection ? cornerRadius : 0;

            animators = new ArrayList<>();
            if (state == OrderScreen.NOTHING_SELECTED) {
                // Example: 1200 - 100 - 24 - 56 footer - 16 + 2 = 1006.
                final int targetHeight = height - headerHeight - slideOffset
                        - (int) resources.getDimension(R.dimen.footer_button_main_screen_height)
                        - (int) resources.getDimension(R.dimen.normal_margin)
                        + (int) resources.getDimension(R.dimen.nano_margin);
                animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                        mainContainer.getMeasuredHeight(), targetHeight, ANIMATION_DURATION));
                if (isCrewVisible())
                    animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                            crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            } else
                animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                        mainContainer.getMeasuredHeight(),
                        mainContainer.getMeasuredHeight()
                                + crewTypesContainer.getMeasuredHeight() + cornerOffset, ANIMATION_DURATION));
            // The crew container collapses in both branches.
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                    crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            // The bottom container and menu give up the radius that the main container gained.
            if (isLongSelection) {
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                        bottomContainer.getMeasuredHeight(),
                        bottomContainer.getMeasuredHeight() - cornerRadius, ANIMATION_DURATION));
                animators.add(ViewAnimationUtils.createAnimator(buttons, HEIGHT,
                        buttons.getMeasuredHeight(),
                        buttons.getMeasuredHeight() - cornerRadius, ANIMATION_DURATION));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            return batches;
        }

        /**
         * PRE_SCREEN target. The main container shrinks to the main corner while the draggable
         * container grows to it.
         */
        public Queue<AnimationBatch> buildPreOrderAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topOffset = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            animators.add(ViewAnimationUtils.createAnimator(draggableContainer, HEIGHT, 0,
                    topOffset, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(), topOffset, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            // The empty third batch still carries listener 2, so this queue has three batches like
            // the others.
            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }

        /**
         * SELECTING_CREW_TYPE from NOTHING_SELECTED with isCrewSelected true but no crew
         * selection.
         */
        public Queue<AnimationBatch> buildFooterAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topMargin = (int) resources.getDimension(R.dimen.medium_margin);
            final View separator = buttons.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // Example: 1200 - 100 + 20 - 76 = 1044.
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight + topMargin - getExpandedHeight(), ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                    crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                    bottomContainer.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            // The menu starts from the bottom container's measured height.
            animators.add(ViewAnimationUtils.createAnimator(buttons, HEIGHT,
                    bottomContainer.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            // The separator grows only if it is shorter than the radius, and then it starts at 0.
            if (separator.getHeight() < cornerRadius)
                animators.add(ViewAnimationUtils.createAnimator(separator, HEIGHT,
                        0, cornerRadius, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(buttons, ALPHA, 0, 1, ANIMATION_DURATION));
            // The separator fades in only if it is not fully opaque.
            if (separator.getAlpha() != 1)
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }

        /**
         * Used for SELECTING_CREW_TYPE from NOTHING_SELECTED when isCrewSelected is false, and for
         * BECOME_DRIVER and OFFER in the payment table.
         */
        public Queue<AnimationBatch> buildCollapseAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            final boolean showCrewTypes = isCrewVisible();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));
            if (showCrewTypes) {
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ALPHA,
                        1, 0, ANIMATION_DURATION));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final int topMargin = (int) resources.getDimension(R.dimen.medium_margin);
            // Same target as the footer steps, 1044 in the example.
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight + topMargin - getExpandedHeight(), ANIMATION_DURATION));
            if (showCrewTypes) {
                animators.add(ViewAnimationUtils.createAnimator(crewTypesContainer, HEIGHT,
                        crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            }

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            final View separator = buttons.getBottomSeparator();
            // The third batch exists only when the separator's alpha is below 1 at build time.
            if (separator.getAlpha() < 1) {
                animators = new ArrayList<>();
                animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, ANIMATION_DURATION));

                batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));
            }

            return batches;
        }

        /**
         * SELECTING_CREW_TYPE from either partner screen.
         */
        public Queue<AnimationBatch> buildShowMenuAnimations(final List animations) {
            final Queue<AnimationBatch> batches = new LinkedList<>();

            List<PropertyAnimator> animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ALPHA,
                    1, 0, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 0)));

            animators = new ArrayList<>();
            final View separator = buttons.getBottomSeparator();
            final int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int menuHeight = ViewAnimationUtils.measureHeight(buttons);
            // Example: 1200 - 100 - 200 + 8 = 908.
            animators.add(ViewAnimationUtils.createAnimator(mainContainer, HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    height - headerHeight - menuHeight +
                            (int) context.getResources().getDimension(R.dimen.small_margin), ANIMATION_DURATION));
            // The bottom container opens to the menu's height only when it is fully collapsed.
            if (bottomContainer.getHeight() == 0)
                animators.add(ViewAnimationUtils.createAnimator(bottomContainer, HEIGHT,
                        0, menuHeight, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(separator, HEIGHT,
                    0, cornerRadius, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 1)));

            animators = new ArrayList<>();
            animators.add(ViewAnimationUtils.createAnimator(separator, ALPHA, 0, 1, ANIMATION_DURATION));
            animators.add(ViewAnimationUtils.createAnimator(buttons, ALPHA, 0, 1, ANIMATION_DURATION));

            batches.offer(new AnimationBatch(animators, getAnimationAt(animations, 2)));

            return batches;
        }

        /**
         * Prepares a set of steps that fades out the contents and then collapses the containers.
         *
         * @return A queue of prepared steps.
         */
        public Queue createCompactSteps(List properties) {
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            if (isCrewVisible()) {
                firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // Used for the suggestion targets and the destinations fallback. The main container
            // fills the space below the header, 1100 in the example.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(), height - headerHeight, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            return steps;
        }

        /**
         * SELECTING_CREW_TYPE when isCrewSelected is true and a crew is selected. Clears all three
         * content areas and gives the main container everything below the header plus a margin.
         */
        public Queue createMarginSteps(List properties) {
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final int transitionCompensation = (int) resources.getDimension(R.dimen.medium_margin);

            // Example: 1200 - 100 + 20 = 1120.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(), height - headerHeight + transitionCompensation, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            // The menu starts from the bottom container's measured height.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            return steps;
        }

        /**
         * Prepares a set of steps for animating basic transition:
         * fade out, resize to the expanded height and fade in the menu again.
         *
         * @return A queue of prepared steps.
         */
        public Queue createSeparatorSteps(List properties) {
            Queue steps = new LinkedList();

            final View separator = buttons.getBottomSeparator();
            final int toolbarSeparatorBounds = (int) resources.getDimension(R.dimen.medium_margin);
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // Example: 1200 - 100 - 76 + 20 = 1044; the bottom container and menu end at 76.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    height - headerHeight - getExpandedHeight() + toolbarSeparatorBounds, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(bottomContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, bottomContainer.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.HEIGHT, buttons.getMeasuredHeight(), getExpandedHeight(), ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

        /**
         * @param properties Properties describing certain sequence of animations.
         * @return A queue of prepared steps.
         */
        public Queue buildFramePartnerAnimations(List properties) {
            return createBasicTransitions(properties);
        }
    }

    /**
     * Queues for the destinations table; two of its entries forward to InputAnimations.
     */
    private class CompactAnimations {

        /**
         * Entry points used by createCompactAnimations; they only forward to a builder.
         */
        static Queue runFallbackSteps(CompactAnimations animations, List list) {
            return animations.buildFallbackSteps(list);
        }

        static Queue runPlainSteps(CompactAnimations animations, List list) {
            return animations.buildPlainSteps(list);
        }

        static Queue runSelectingSteps(CompactAnimations animations, List list) {
            return animations.buildSelectingSteps(list);
        }

        /**
         * @return A queue of prepared steps.
         */
        private Queue buildPlainSteps(List properties) {
            // The same steps as OFFER in the multi-address table.
            return inputAnimations.createBasicTransitions(properties);
        }

        /**
         * Prepares a set of steps for animating transitions to the selecting states.
         *
         * @return A queue of prepared steps.
         */
        private Queue buildSelectingSteps(List properties) {
            // Also used for BUS_SELECTED in the payment table. The special-transport branches
            // apply when that screen is the one being left.
            Queue steps = new LinkedList();

            final List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                firstStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final View separator = buttons.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            // Example: 1200 - 100 - 150 = 950. When leaving special transport: 950 - 12 + 56 =
            // 994.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    height - headerHeight - bottomContainer.getMeasuredHeight()
                            - (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? cornerRadiusDimension : 0)
                            + (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? buttons.getAdditionalGroup().getMeasuredHeight() : 0), ANIMATION_DURATION));

            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, buttons.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));
            }

            if (isCrewVisible()) {
                secondStepAnimations.add(ViewAnimationUtils.createAnimator(crewTypesContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, crewTypesContainer.getMeasuredHeight(), 0, ANIMATION_DURATION));
            }

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(buttons, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));
            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }

        /**
         * @return A queue of prepared steps.
         */
        private Queue buildFallbackSteps(List properties) {
            // The same steps as the suggestion targets in the multi-address table.
            return inputAnimations.createCompactSteps(properties);
        }

        /**
         * Prepares a set of steps that hides the additional group and the header view.
         *
         * @return A queue of prepared steps.
         */
        public Queue buildDefaultSteps(List properties) {
            Queue steps = new LinkedList();

            final View separator = buttons.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // Example: 900 + 56 + 24 - 8 - 12 = 960.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + buttons.getAdditionalGroup().getMeasuredHeight() + mainCornerRadius
                            - (int) resources.getDimension(R.dimen.small_margin)
                            - cornerRadiusDimension, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, buttons.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));

            // headerView shrinks from the main corner to 0 and fades out in the same batch.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainCornerRadius, 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(headerView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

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

            final View separator = buttons.getBottomSeparator();
            final int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            final int additionalCompensation = (int) resources.getDimension(R.dimen.small_margin);

            // Example: 900 + 12 - 56 = 856. When leaving special transport: 900 + 12 - 24 + 8 - 56
            // = 840.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + cornerRadiusDimension
                            - (state == OrderScreen.ADDING_SPECIAL_TRANSPORT ? mainCornerRadius : 0)
                            + (state != OrderScreen.ADDING_SPECIAL_TRANSPORT ? 0 : additionalCompensation)
                            - ViewAnimationUtils.measureHeight(buttons.getAdditionalGroup()), ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, ViewAnimationUtils.measureHeight(buttons.getAdditionalGroup()), ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, cornerRadiusDimension, 0, ANIMATION_DURATION));

            // Leaving special transport also reopens headerView to the main corner.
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

            final View separator = buttons.getBottomSeparator();
            final int cornerRadiusDimension = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List firstStepAnimations = new ArrayList<>();

            firstStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer.getChildAt(0), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));
            firstStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(firstStepAnimations, getAnimationAt(properties, 0)));

            final List secondStepAnimations = new ArrayList<>();

            // Mirrors the plain adding steps, so running one after the other returns to the start.
            // Example: 856 + 56 - 12 = 900.
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(mainContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT, mainContainer.getMeasuredHeight(),
                    mainContainer.getMeasuredHeight() + buttons.getAdditionalGroup().getMeasuredHeight() - cornerRadiusDimension, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(buttons.getAdditionalGroup(), ViewAnimationUtils.AnimatedProperty.HEIGHT, buttons.getAdditionalGroup().getMeasuredHeight(), 0, ANIMATION_DURATION));
            secondStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadiusDimension, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(secondStepAnimations, getAnimationAt(properties, 1)));

            final List thirdStepAnimations = new ArrayList<>();

            thirdStepAnimations.add(ViewAnimationUtils.createAnimator(separator, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION));

            steps.offer(new AnimationBatch(thirdStepAnimations, getAnimationAt(properties, 2)));

            return steps;
        }
    }
}
