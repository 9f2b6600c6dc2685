package com.zenrenix.taxophone.view.view.main_menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import java.util.Queue;

import address.model.MapScreenContext;
import address.model.OrderScreen;

import order.OrderManager2;

import app.routes.RouteRepository;

import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import app.jaldato.JaldaToWorkTypesView;

import com.zenrenix.taxophone.view.view.main_menu.BaseMenuView;
import app.widget.CrewTypePagerView;
import app.widget.SwipeDetector;

public class MainMenuView extends BaseMenuView
        implements AddressSelectorView.AddressSelectorListener,
        BottomPanelView.TabsAndButtonsListener,
        CrewTypesView.CrewTypesListener,
        PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener,
        JaldaToRequestView.RequestListener,
        JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener,
        CrewTypePagerView.CrewGroupListener,
        MainPagerView.TabPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PreOrderView.PreOrderListener,
        OrdersListView.OrdersListListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener,
        CrewGroupView.OrderProgressListener,
        PartnerWebView.CloseListener,
        ExtraInfoView.ExtraInfoListener,
        CrewSelectorView.CrewSelectorListener,
        MenuBonusView.BonusListener, CodeInputView.CodeInputListener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener,
        PaymentValueHolder.PaymentValueListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener,
        StopDetailView.ScrollListener,
        CombinedInfoView.ServiceMenuListener {

    private MainPagerView pagerView;

    private PreOrderView crewTypesView;

    private OrdersListView bottomMenuView;

    private MenuCommentView commentView;

    private PhoneToDialView phoneToDialView;

    private MenuTrackListView trackListView;

    private CodeInputView bonusView;

    private MenuBonusView bonusView2;

    private MenuPreScreenView preScreenView;

    private TabLayout tabLayout;

    private MainMenuListener listener;

    private OrderScreen displayingType;

    private OrderScreen previousDisplayingType;

    private OrderScreen previousState;

    private OrdersPanelState commentHelper;

    private ViewGroup allMenuContainer;

    private boolean isDeliveryShown;

    private InterceptableFrameLayout mainContainer2;

    private ViewGroup crewTypesContainer;

    private ViewGroup bottomContainer;

    private boolean isCarMenuShown;

    private AddressSelectorView addressSelectorView;

    private BottomPanelView bottomMenuView2;

    private SwipeDetector.SwipeDirection2 dragDirection;

    private CrewSelectorView bonusPanel;

    private boolean isDriverMenuShown;

    private CrewTypesView crewTypesView2;

    private boolean isBottomShown;

    private CrewGroupView superGroupView;

    private JaldaToRequestView commentsView;

    private boolean indicatorVisible;

    private JaldaToMenuView addressSelectionView;

    private JaldaToWorkTypesView commentView2;

    private RequirementsListView addingView;

    private boolean animationEnabled;

    private JaldaToTypeView busSelectView;

    private float touchStartY;

    private ExtraInfoView comboAddressesView;

    private float lastTouchY;

    private PartnerWebView bottomPanelPresenter;

    private boolean isCommentShown2;

    private CrewGroupDetailInfoPagerView crewGroupDetailView;

    private boolean downAllowed;

    // The disposables group is created once per view instance.
    private final pg.a_2 disposables = new pg.a_2();

    private final mh.a_2 eventBus = mh.a_2.n0();

    // -1 means no state index has been recorded yet.
    private int lastStateIndex = -1;

    // -1 means no crew tab has been selected yet.
    private int crewTabIndex = -1;

    // -1 means the bottom offset has not been measured yet.
    private int bottomOffset = -1;
    private boolean isFirstLaunch = true;
    private boolean addressesLocked = true;
    private boolean isFirstLayout = true;
    private boolean isCrewSelecting = false;
    private boolean isDetailShown = false;

    // Opens the special-transport screens, the comment screen and the entrance screen. Each opener
    // first prepares the state change and refreshes the bottom panel, and does nothing when the
    // target view is already in the main container.
    private class StateTransitions {

        private void fadeInSeparatorForWorkTime() {
            getBottomMenuView(MainMenuView.this).fadeInSeparator();
        }

        private void clearMainForWorkTime() {
            clearContainer(R.id.main_view_container);
        }

        private void hideNextButtonForWorkTime() {
            getBottomMenuView(MainMenuView.this)
                    .setNextButtonVisible(false);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The additional group's height is collapsed before it is made visible, so it can be grown
         * from zero instead of popping in at full size.
         */
        private void showAdditionalGroupForAvailableTransport() {
            ViewAnimationUtils
                    .hideHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup());
            ViewAnimationUtils.setWrapContentHeight(getCrewTypesContainer(MainMenuView.this));
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
         * Ends the available-transport transition: the next button shows again, the additional
         * group is fully opaque, and the separator is hidden.
         */
        private void finishAvailableTransportTransition() {
            clearContainer(R.id.main_view_container);
            getBottomMenuView(MainMenuView.this).setNextButtonVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0f);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
        }

        /**
         * Restores the bottom panel and empties both the main and the crew-type containers once
         * the entrance animation completes.
         */
        private void finishEntranceTransition() {
            getBottomMenuView(MainMenuView.this)
                    .setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void openCommentView() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);
            // The view is added, and the drag animator re-attached at the top position, only when
            // the view is not already shown. This keeps repeated calls from stacking drag
            // handlers.
            if (!isViewInContainer(R.id.main_view_container,
                    getCommentView(MainMenuView.this))) {
                showInContainer(R.id.main_view_container,
                        getCommentView(MainMenuView.this));
                getDragAnimator(MainMenuView.this).setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                getDragAnimator(MainMenuView.this).attachTo(getMainContainer(MainMenuView.this));
            }
        }

        private void openJaldaToOptions() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getInfoMenuView(MainMenuView.this))) {

                // Animates only when the comment screen is not shown and animation is enabled.
                // Otherwise the options view is swapped in directly, and animation is switched
                // back on for the next transition.
                if (!isCommentShownState(MainMenuView.this) && getNeedToUseAnimation()) {

                    setInvoiceShown(MainMenuView.this, true);

                    Queue<Runnable> startAnimationList;

                    // Coming from no selection or from either address-selection screen uses a
                    // fade-in start. Every other previous screen uses the default start animation.
                    if (getPreviousDisplayingType2(MainMenuView.this) ==
                            OrderScreen.NOTHING_SELECTED ||
                            getPreviousDisplayingType2(MainMenuView.this) ==
                                    OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                            getPreviousDisplayingType2(MainMenuView.this) ==
                                    OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        prepareFadeTransition(MainMenuView.this);

                        startAnimationList = getSettings(MainMenuView.this)
                                .createFadeAnimation(true, null);
                    } else {
                        startAnimationList = getSettings(MainMenuView.this).createDefaultAnimation();
                    }

                    // Completion clears both containers and restores the bottom panel to visible
                    // with its separator shown.
                    Queue<Runnable> endAnimationList = getSettings(MainMenuView.this)
                            .createStateAnimations(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                                    null, this::finishJaldaToOptionsTransition);

                    // The end queue comes first and the start queue second. This is the argument
                    // order the state holder's start method takes, and the same order is used in
                    // every transition below.
                    getStateHolder(MainMenuView.this).start(endAnimationList, startAnimationList,
                            OrdersPanelState.settingsTransition(getBottomViewMenu(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container,
                            getInfoMenuView(MainMenuView.this));
                    // Animation is re-enabled after a direct swap, so disabling it affects only a
                    // single transition.
                    setNeedToUseAnimation(true);
                }
            }
        }

        private void openAddingJaldaTo() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getJaldaToTypeView(MainMenuView.this))) {

                if (!getNeedToUseAnimation()) {
                    showInContainer(R.id.main_view_container,
                            getJaldaToTypeView(MainMenuView.this));
                } else {
                    Queue<Runnable> startAnimationList = getSettings(MainMenuView.this)
                            .createDefaultAnimation();

                    Queue<Runnable> endAnimationList = getSettings(MainMenuView.this)
                            .createStateAnimations(OrderScreen.ADDING_SPECIAL_TRANSPORT,
                                    this::fadeInSeparatorForAddingTransport,
                                    this::finishAddingTransportTransition,
                                    this::hideNextButtonForAddingTransport);

                    getStateHolder(MainMenuView.this).start(endAnimationList, startAnimationList,
                            OrdersPanelState.mapTransition(getBottomViewMenu(MainMenuView.this)));
                }
            }
        }

        private void finishJaldaToOptionsTransition() {
            getBottomMenuView(MainMenuView.this)
                    .setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void fadeInSeparatorForAddingTransport() {
            getBottomMenuView(MainMenuView.this).fadeInSeparator();
        }

        /**
         * The main container is cleared before the added transport is shown, so the new view
         * replaces the old one instead of stacking on it.
         */
        private void finishAddingTransportTransition() {
            clearContainer(R.id.main_view_container);
            showAddedJaldaTo(MainMenuView.this);
        }

        private void hideNextButtonForAddingTransport() {
            getBottomMenuView(MainMenuView.this)
                    .setNextButtonVisible(false);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        private void openRequirementsList() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getAddingView(MainMenuView.this))) {
                showInContainer(R.id.main_view_container,
                        getAddingView(MainMenuView.this));
                getDragAnimator(MainMenuView.this).setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                getDragAnimator(MainMenuView.this).attachTo(getMainContainer(MainMenuView.this));
            }
        }

        private void openJaldaToWorkTime() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getWorkTimeView(MainMenuView.this))) {

                // This only does something when animation is enabled. With animation off, the
                // work-time view is never placed into the container by this method. The
                // state-change preparation and the bottom-panel refresh are repeated inside the
                // branch.
                if (getNeedToUseAnimation()) {
                    prepareStateChange(MainMenuView.this);
                    updateBottomPanel(MainMenuView.this);

                    hideKeyboard(MainMenuView.this);

                    Queue<Runnable> startAnimationList = getSettings(MainMenuView.this)
                            .createDefaultAnimation();

                    Queue<Runnable> endAnimationList = getSettings(MainMenuView.this)
                            .createStateAnimations(
                                    OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                    this::fadeInSeparatorForWorkTime,
                                    this::clearMainForWorkTime,
                                    this::hideNextButtonForWorkTime);

                    getStateHolder(MainMenuView.this).start(endAnimationList, startAnimationList,
                            OrdersPanelState.profileTransition(getBottomViewMenu(MainMenuView.this)));
                }
            }

        }

        private void openWorkTypes() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getWorkTypesView(MainMenuView.this))) {
                showInContainer(R.id.main_view_container,
                        getWorkTypesView(MainMenuView.this));
                getDragAnimator(MainMenuView.this).setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                getDragAnimator(MainMenuView.this).attachTo(getMainContainer(MainMenuView.this));
            }
        }

        private void openAvailableJaldaTo() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getJaldaToMenuView(MainMenuView.this))) {

                // With animation off, the view is shown directly and the method returns before any
                // animation queues are built.
                if (!getNeedToUseAnimation()) {
                    showInContainer(R.id.main_view_container,
                            getJaldaToMenuView(MainMenuView.this));
                    return;
                }
                Queue<Runnable> startAnimationList = getSettings(MainMenuView.this)
                        .createDefaultAnimation();

                Queue<Runnable> endAnimationList = getSettings(MainMenuView.this)
                        .createStateAnimations(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                this::showAdditionalGroupForAvailableTransport,
                                this::finishAvailableTransportTransition);

                getStateHolder(MainMenuView.this).start(endAnimationList, startAnimationList,
                        OrdersPanelState.cardTransition(getBottomViewMenu(MainMenuView.this)));

            }
        }

        private void openAddingEntrance() {
            prepareStateChange(MainMenuView.this);
            updateBottomPanel(MainMenuView.this);

            hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    getStopsView(MainMenuView.this))) {

                // The entrance screen is opened only through the animated path. With animation
                // off, nothing is shown.
                if (getNeedToUseAnimation()) {
                    prepareFadeTransition(MainMenuView.this);

                    Queue<Runnable> startAnimationList = getSettings(MainMenuView.this)
                            .createFadeAnimation(true, null);

                    Queue<Runnable> endAnimationList = getSettings(MainMenuView.this)
                            .createStateAnimations(
                                    OrderScreen.ADDING_ENTRANCE, null, this::finishEntranceTransition);

                    getStateHolder(MainMenuView.this).start(endAnimationList, startAnimationList,
                            ImageSelectListener.entranceTransition(getTabsPanelState(MainMenuView.this)));

                }
            }
        }

        // Static forwarders to the transition methods above.
        static void accessOpenCommentView(StateTransitions transitions) {
            transitions.openCommentView();
        }

        static void accessOpenJaldaToOptions(StateTransitions transitions) {
            transitions.openJaldaToOptions();
        }

        static void accessOpenAddingJaldaTo(StateTransitions transitions) {
            transitions.openAddingJaldaTo();
        }

        static void accessOpenRequirementsList(StateTransitions transitions) {
            transitions.openRequirementsList();
        }

        static void accessOpenJaldaToWorkTime(StateTransitions transitions) {
            transitions.openJaldaToWorkTime();
        }

        static void accessOpenWorkTypes(StateTransitions transitions) {
            transitions.openWorkTypes();
        }

        static void accessOpenAvailableJaldaTo(StateTransitions transitions) {
            transitions.openAvailableJaldaTo();
        }

        static void accessOpenAddingEntrance(StateTransitions transitions) {
            transitions.openAddingEntrance();
        }

    }

    // Holds the main menu's screen-transition helpers, used as animation callbacks, along with
    // static forwarders to its open methods.
    private class MainMenuStateController {

        // Static forwarders to the controller's transition methods.
        static void accessOpenCrewTypes(MainMenuStateController controller) {
            controller.openCrewTypes();
        }

        private void restoreBottomPanel() {
            getBottomMenuView(MainMenuView.this)
                    .setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        static void accessOpenPaymentOptions(MainMenuStateController controller) {
            controller.openPaymentOptions();
        }

        /**
         * Runs after the pre-order transition ends. Animation is re-enabled here, and the footer
         * loading state is cleared last.
         */
        private void finishPreOrderTransition() {
            getBottomMenuView(MainMenuView.this).setTabBackground(true);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getPreOrderView(MainMenuView.this));
            setNeedToUseAnimation(true);
            getBottomMenuView(MainMenuView.this).setFooterLoading(false);
        }

        static void accessOpenRequirements(MainMenuStateController controller) {
            controller.openRequirements();
        }

        private void clearCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        static void accessOpenCrewGroup(MainMenuStateController controller, OrderScreen screen, int index) {
            controller.openCrewGroup(screen, index);
        }

        private void hideCrewTypesTopDivider() {
            getCrewTypesView2(MainMenuView.this).getTopDivider().setVisibility(View.INVISIBLE);
        }

        static void accessOpenPreOrderTime(MainMenuStateController controller) {
            controller.openPreOrderTime();
        }

        private void showMainScreenCrews() {
            // Read once at the start so every later branch agrees on it, even if route
            // availability changes during this method. When routes are available, addresses are
            // kept and the map filter shows stops and buses instead of main-screen crews.
            final boolean needToListenPassing = RouteRepository.getInstance().isAvailable();
            clearContainer(R.id.main_view_container);
            ViewAnimationUtils.setWrapContentHeight(getMainContainer(MainMenuView.this));
            // The bottom panel is refreshed early when the previous screen was crew-type
            // selection. It is always refreshed again further down, after the containers change.
            if (getPreviousDisplayingType2(MainMenuView.this) ==
                    OrderScreen.SELECTING_CREW_TYPE) {
                updateBottomPanel(MainMenuView.this);
            }
            prepareCrewTypes(MainMenuView.this);

            if (!isViewInContainer(R.id.crew_types_view_container,
                    getCrewTypesView2(MainMenuView.this))) {
                showInContainer(R.id.crew_types_view_container,
                        getCrewTypesView2(MainMenuView.this));
            }

            if (!isViewInContainer(R.id.bottom_view_container,
                    getBottomMenuView(MainMenuView.this))) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                showInContainer(R.id.bottom_view_container,
                        getBottomMenuView(MainMenuView.this));
            }

            // The bottom container is hidden after the bottom menu view has been placed in it.
            // That way the panel is ready for a later reveal without taking space now.
            getBottomViewContainer(MainMenuView.this).setVisibility(View.GONE);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onBonusChanged();
            }

            // The track is always cleared, but addresses are reset only when routes are
            // unavailable, so a route-based flow keeps its stops.
            OrderManager2.getInstance().clearTrack();
            if (!needToListenPassing) {
                OrderManager2.getInstance().resetAddresses();
            }

            // onBonusChanged is raised a second time here, after the track and addresses have
            // changed, so listeners see the updated order. Both calls are skipped when no listener
            // is set.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onBonusChanged();
                getListener(MainMenuView.this).onCrewTypesUpdated(false);
                getListener(MainMenuView.this).onFilterApplied(needToListenPassing ?
                        MapScreenContext.STOPS_BUSES_ADDRESSES :
                        MapScreenContext.MAIN_SCREEN_CREWS);
            }

            if (getCrewTypesView2(MainMenuView.this).getVisibility() != View.VISIBLE) {
                getCrewTypesView2(MainMenuView.this)
                        .setVisibility(View.VISIBLE);
            }

            updateBottomPanel(MainMenuView.this);

            // Comment and requirements refreshes are sent only when selection is allowed, routes
            // are available and a listener is attached. All three must hold.
            if (getAllowSelection(MainMenuView.this) &&
                    RouteRepository.getInstance().isAvailable() &&
                    getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onCommentChanged();
                getListener(MainMenuView.this).onRequirementsChanged();
            }

            // Back navigation is enabled only after the crew-type and bottom panels are in place.
            setBackEnabled(MainMenuView.this, true);
        }

        static void accessOpenComboAddresses(MainMenuStateController controller) {
            controller.openComboAddresses();
        }

        /**
         * INVISIBLE keeps the bottom panel and pager in the layout while hiding them, so the
         * layout does not jump during the transition.
         */
        private void hidePanelsAndClearMain() {
            getBottomMenuView(MainMenuView.this)
                    .setVisibility(View.INVISIBLE);
            getPagerView(MainMenuView.this).setVisibility(View.INVISIBLE);
            clearContainer(R.id.main_view_container);
        }

        static void accessOpenBonus(MainMenuStateController controller) {
            controller.openBonus();
        }

        /**
         * Puts every panel back to full opacity and visible. This undoes both the zero-alpha
         * attach in attachTransparentPanels and the INVISIBLE state set by the hide helpers.
         */
        private void restoreAllPanels() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getPreOrderView(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getCrewTypesContainer(MainMenuView.this));
            getBottomMenuView(MainMenuView.this).setAlpha(1.0f);
            getPagerView(MainMenuView.this).setAlpha(1.0f);
            getCrewTypesView2(MainMenuView.this).setAlpha(1.0f);
            getAddressSelectorView(MainMenuView.this).setAlpha(1.0f);
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getPagerView(MainMenuView.this).setVisibility(View.VISIBLE);
            getCrewTypesView2(MainMenuView.this).setVisibility(View.VISIBLE);
            getAddressSelectorView(MainMenuView.this).setVisibility(View.VISIBLE);
            getCrewTypesSelectionView(MainMenuView.this).setVisibility(View.VISIBLE);
        }

        static void accessOpenTrackList(MainMenuStateController controller) {
            controller.openTrackList();
        }

        private void removeCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        static void accessOpenPhoneToDial(MainMenuStateController controller) {
            controller.openPhoneToDial();
        }

        /**
         * Does nothing unless multi-address mode is enabled. Otherwise it clears the crew types
         * and lets the pre-order view wrap its content.
         */
        private void collapseCrewTypesIfMultiAddress() {
            if (!OrderManager2.getInstance().isMultiAddressEnabled()) {
                return;
            }
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getPreOrderView(MainMenuView.this));
        }

        static void accessOpenPreScreen(MainMenuStateController controller) {
            controller.openPreScreen();
        }

        private void dropCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        static void accessOpenCodeInput(MainMenuStateController controller) {
            controller.openCodeInput();
        }

        /**
         * The bottom container is kept only when the settings include a crew-group link.
         */
        private void clearBottomIfNoCrewGroupLink() {
            if (!getSettings(MainMenuView.this).hasCrewGroupLink()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        static void accessOpenCrewSelector(MainMenuStateController controller) {
            controller.openCrewSelector();
        }

        /**
         * The bottom menu is re-added only when a crew-group link exists. The separator is shown
         * and the additional group hidden in both cases.
         */
        private void showBottomSeparatorAndPanel() {
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            clearContainer(R.id.crew_types_view_container);
            if (getSettings(MainMenuView.this).hasCrewGroupLink()) {
                if (!isViewInContainer(R.id.bottom_view_container,
                        getBottomMenuView(MainMenuView.this))) {
                    showInContainer(R.id.bottom_view_container,
                            getBottomMenuView(MainMenuView.this));
                }
            }
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * Both payment and map must be enabled, and the previous screen must be payment options,
         * requirements or pre-order time.
         */
        private boolean isSelectingOrderOptions() {
            return OrderManager2.getInstance()
                    .isPaymentEnabled() && OrderManager2.getInstance().isMapEnabled() &&
                    (getPreviousDisplayingType2(MainMenuView.this) ==
                            OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                            getPreviousDisplayingType2(MainMenuView.this) ==
                                    OrderScreen.SELECTING_REQUIREMENTS ||
                            getPreviousDisplayingType2(MainMenuView.this) ==
                                    OrderScreen.SELECTING_PRE_ORDER_TIME);
        }

        static void accessOpenDepartureAddress(MainMenuStateController controller) {
            controller.openDepartureAddress();
        }

        /**
         * The separator is faded in and then marked visible before the bottom-panel reveal is
         * finished.
         */
        private void fadeInBottomSeparator() {
            getBottomMenuView(MainMenuView.this).fadeInSeparator();
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            finishBottomPanelReveal(MainMenuView.this);
        }

        static void accessOpenArrivalAddress(MainMenuStateController controller) {
            controller.openArrivalAddress();
        }

        private void hideAdditionalGroup() {
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        static void accessOpenAddressDetails(MainMenuStateController controller, OrderScreen screen, View view) {
            controller.openAddressDetails(screen, view);
        }

        /**
         * The top panel is cleared only when coming from no selection and only when it has a
         * child. A null check on getChildAt(0) guards the empty case.
         */
        private void hidePreOrderAndClearTopPanel() {
            getPreOrderView(MainMenuView.this).setVisibility(View.GONE);
            if (getPreviousDisplayingType2(MainMenuView.this) ==
                    OrderScreen.NOTHING_SELECTED &&
                    getTopPanel(MainMenuView.this).getChildAt(0) != null) {
                clearContainer(getTopPanel(MainMenuView.this).getId());
            }
        }

        static void accessOpenStopDetails(MainMenuStateController controller, OrderScreen screen, View view) {
            controller.openStopDetails(screen, view);
        }

        private void revealBottomSeparator() {
            getBottomMenuView(MainMenuView.this).fadeInSeparator();
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            finishBottomPanelReveal(MainMenuView.this);
        }

        static void accessOpenNothingSelected(MainMenuStateController controller) {
            controller.openNothingSelected();
        }

        private void collapseAdditionalGroup() {
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        static void accessOpenCrewGroupDetail(MainMenuStateController controller) {
            controller.openCrewGroupDetail();
        }

        private void hidePreOrderView() {
            getPreOrderView(MainMenuView.this).setVisibility(View.GONE);
        }

        static void accessOpenAuction(MainMenuStateController controller) {
            controller.openAuction();
        }

        private void attachTransparentPanels() {
            getCrewTypesView2(MainMenuView.this).setAlpha(0);

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                if (!isViewInContainer(R.id.crew_types_view_container,
                        getCrewTypesView2(MainMenuView.this))) {
                    showInContainer(R.id.crew_types_view_container,
                            getCrewTypesView2(MainMenuView.this));
                }
            }

            // The bottom panel is attached at zero alpha so it takes its place in the layout
            // without showing. A later step must restore alpha to 1, as restoreAllPanels does, or
            // the panel stays attached but unseen.
            getBottomMenuView(MainMenuView.this).setAlpha(0);
            if (!isViewInContainer(R.id.bottom_view_container,
                    getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container,
                        getBottomMenuView(MainMenuView.this));
            }
        }

        private void hideBottomPanelAndPager() {
            getBottomMenuView(MainMenuView.this)
                    .setVisibility(View.INVISIBLE);
            getPagerView(MainMenuView.this).setVisibility(View.INVISIBLE);
        }
    }
}
