package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import java.util.List;

import analytics.AnalyticsTracker;
import crew.CrewTypeManager;
import gesture.MenuDragHandler;
import app.log.AppLogger;
import com.zenrenix.taxophone.view.view.main_menu.BaseMenuView;
import menu.CrewGroupMenuView;
import menu.MenuStateMachine;
import address.model.AddressFocus;
import address.model.OrderScreen;
import address.model.OrderStep;
import app.order.OrderController;
import params.RequirementsAdapter;
import reactive.DisposableBag;
import requirements.RequirementsRepository;
import app.routes.RouteRepository;
import settings.AppSettings;
import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import app.jaldato.JaldaToWorkTypesView;
import touch.DragTouchInfo;
import touch.DragTouchParamsFactory;
import app.menu.animation.MainMenuTransition;
import settings2.JaldaToRepository;

public class MainMenuView extends BaseMenuView implements MainMenuAddressesView.AddressesListener,
        MenuBottomView.Listener, MenuSelectCrewTypeView.CrewTypeSelectionListener,
        PaymentMenuView.PaymentMenuListener, OptionsMenuView.MenuListener,
        JaldaToRequestView.RequestListener, JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener, CrewGroupMenuView.CrewGroupListener,
        MainPagerView.PagerListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener,
        MenuSelectPreOrderView.MenuSelectPreOrderListener, PaymentTabsView.TabSelectionListener,
        RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener, CrewSuperGroupView.GroupListener, PartnerWebView.CloseListener,
        ExtraInfoView.Listener, CrewTypeDetailsView.Listener, MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener, MenuActionListener, MenuPreScreenView.Listener,
        MenuComboAddressesView.AddressListener, AddressDetailsView.AddressDetailsListener,
        PaymentAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopListener,
        StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {
    private MainPagerView pagerView;
    private PaymentTabsView paymentTabsView;
    private boolean isPreScreenShown;
    private RequirementAdditionalView requirementView;
    private boolean isCrewTypesShown;
    private MenuCommentView commentView;
    private boolean isStopsShown;
    private PhoneToDialView phoneToDialView;
    private boolean isPreScreenPending;
    private MenuTrackListView trackListView;
    private ReferralCodeMenuView referralCodeView;
    private boolean isBottomViewShown;
    private MenuBonusView bonusView;
    private boolean isInitialized;
    private MenuPreScreenView preScreenView;
    private boolean isMapReady;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private AddressDetailsView addressDetailsView;
    private View draggableContainerAnchor;
    private PaymentAmountView paymentAmountView;
    private AuctionAmountView auctionAmountView;
    private StopsMenuView stopsMenuView;
    private StopDetailView stopDetailView;
    private CombinedOrderView combinedOrderView;
    private MenuStateMachine menuStateMachine;
    private MenuDragAnimator dragAnimator;
    private MainMenuTransition stateController;
    private MenuDragHandler dragHandler;
    private StateTransitions stateTransitions;
    private MainMenuListener listener;
    private ScreenTransitions screenTransitions;
    private OrderScreen displayingType; // текущее отображаемое состояние в главном меню
    private CrewPanelState crewPanelState;
    private OrderScreen previousState;
    private OrdersPanelState ordersPanelState;
    private OrderScreen previousDisplayingType; // состояние, сохранённое перед переходом
    private AnimationQueueRunner animationQueueRunner;
    private ViewGroup allMenuContainer;
    private boolean isDragging;
    private ViewGroup topContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private boolean isMenuCollapsed;
    private MainMenuAddressesView addressesView;
    private MenuBottomView bottomView;
    private MenuStateMachine.State pendingMenuState;
    private CrewTypeDetailsView crewTypeDetailsView;
    private boolean isTouchDown;
    private MenuSelectCrewTypeView crewTypesView;
    private boolean isScrollingMenu;
    private CrewSuperGroupView superGroupView;
    private JaldaToRequestView jaldaToRequestView;
    private boolean isMenuAnimating;
    private JaldaToMenuView jaldaToMenuView;
    private JaldaToWorkTypesView workTypesView;
    private RequirementsListView requirementsListView;
    private boolean isDragStarted;
    private JaldaToTypeView transportTypeView;
    private float touchStartY;
    private ExtraInfoView extraInfoView;
    private float lastTouchY;
    private PartnerWebView partnerWebView;
    private boolean isSwipeHandled;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private boolean isRouteLoading;
    private final DisposableBag disposables = new DisposableBag();
    private final AppSettings appSettings = AppSettings.getInstance();
    private int lastMenuHeight = -1;
    private int crewTypesHeight = -1;
    private int bottomViewHeight = -1;
    private boolean isFirstLayout = true;
    private boolean addressesEditOpen = true;
    private boolean isTouchEnabled = true;
    private boolean isHeaderHidden = false;
    private boolean isHeaderAnimated = false;
    private boolean isFirstLaunch = true;
    private boolean isSelectionAllowed = true;

    private void onPartnerWebBackClick(View view) {
        PartnerWebView webView = partnerWebView;
        if (webView != null) {
            webView.closePage();
        }
    }

    // высота панели типов экипажей измеряется после первой раскладки
    private void measureCrewTypesView() {
        // Runs only once per view: the height tag set below marks the crew-types panel as
        // measured, so a non-null tag skips the attach and the measurement on later calls.
        if (stateController.isCrewTypesShown()
                && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            // The panel has to be attached to its container before a layout pass can give it a
            // real height; a detached view would measure as zero.
            attachCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first, so the measurement runs once and is not
                        // repeated on every later layout pass.
                        crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimationUtils.measureHeight(crewTypesView);
                        setHeightTag(height, crewTypesView);
                        // The panel was attached only to be measured. On the pre-screen it must
                        // not stay visible, so the container is emptied again once the height is
                        // stored.
                        if (displayingType == OrderScreen.PRE_SCREEN) {
                            clearContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onCrewTypeDetailsBackClick(View view) {
        CrewTypeDetailsView detailsView = crewTypeDetailsView;
        if (detailsView != null) {
            detailsView.closeDetails();
        }
    }

    private void applyComment() {
        OrderController.getInstance().setComment(commentView.getOrderComment());
        selectDisplayingType(JaldaToRepository.getInstance().isJaldaToRequestEnabled()
                ? OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST
                : OrderStep.SELECTING_REQUIREMENTS);
    }

    // высота нижней панели измеряется после первой раскладки
    private void measureBottomView() {
        // Same one-time pattern as the crew-types panel: the height tag doubles as the "already
        // measured" marker.
        if (!isViewInContainer(R.id.bottom_view_container, bottomView) && bottomView.getTag() == null) {
            attachBottomView();
            ViewTreeObserver viewTreeObserver = bottomView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimationUtils.measureHeight(bottomView);
                        setHeightTag(height, bottomView);
                        // The bottom panel is hidden on the pre-screen, so after the measuring
                        // layout it is taken out of its container again.
                        if (displayingType == OrderScreen.PRE_SCREEN) {
                            clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onReferralCodeBackClick(View view) {
        ReferralCodeMenuView codeView = referralCodeView;
        if (codeView != null) {
            codeView.closeCodeInput();
        }
        MenuBottomView bottom = bottomView;
        if (bottom != null) {
            bottom.onReferralCodeClosed();
        }
    }

    /**
     * The order of the checks matters. A bus type wins over everything else. Next comes staying on
     * crew-type selection for a partner type while the partner web page is attached. Then a
     * pending pre-screen, then delivery requirements. Anything else falls back to
     * NOTHING_SELECTED.
     */
    private void updateDisplayingTypeForCrewType() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && type.isBusType()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
        } else if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                && OrderController.getInstance().isMultiAddressEnabled()
                && partnerWebView.isAttachedToWindow() && type != null && type.isPartnerType()) {
            setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
        } else {
            // The early return skips the reset at the end of the method, so the pending flag is
            // cleared here as well.
            if (isPreScreenPending && previousDisplayingType == OrderScreen.PRE_SCREEN
                    && OrderController.getInstance().needShowPreScreen()) {
                setDisplayingType(OrderScreen.PRE_SCREEN);
                isPreScreenPending = false;
                return;
            }
            if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE && type != null && type.isDeliveryType()
                    && RequirementsRepository.getInstance().hasRequirements()) {
                // In multi-address mode the pager is moved to the delivery page before the
                // requirements step is selected, and only then to the requirements page. The
                // payment tabs are reset to the first tab so the requirements screen opens on a
                // known tab.
                if (OrderController.getInstance().isMultiAddressEnabled()) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().deliveryPage);
                    setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                    selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPage);
                    paymentTabsView.setSelectedTab(0);
                    paymentTabsView.refresh();
                } else if (OrderController.getInstance().isPaymentEnabled()) {
                    setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                    selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
                }
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }
        }
        // Every branch that does not return clears the pending pre-screen, so a stale flag cannot
        // reopen it on a later crew-type change.
        isPreScreenPending = false;
    }

    private void dispatchMainTouch(MotionEvent event) {
        try {
            // Only the first child of the main container receives the forwarded event; an empty
            // container drops it.
            if (event != null && mainContainer.getChildCount() > 0) {
                View childAt = mainContainer.getChildAt(0);
                if (childAt != null) {
                    childAt.dispatchTouchEvent(event);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    private void onBonusBackClick(View view) {
        MenuBonusView bonus = bonusView;
        if (bonus != null) {
            bonus.closeBonus();
        }
        MenuBottomView bottom = bottomView;
        if (bottom != null) {
            bottom.onBonusClosed();
        }
    }

    private void dispatchDraggableTouch(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void onAddressDetailsBackClick(View view) {
        AddressDetailsView detailsView = addressDetailsView;
        if (detailsView != null) {
            detailsView.closeAddressDetails();
        }
    }

    private void closeAddressesEdit() {
        // The flag makes closing idempotent, so the close callback and the analytics event fire
        // only once for each opening.
        if (addressesEditOpen) {
            addressesEditOpen = false;
            onAddressesEditClosed();
            AnalyticsTracker.getInstance().logEventWithBundle("on_addresses_edit_close", new Bundle());
        }
    }

    private void showNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        // The bottom and crew-types views are added only when they are not already in their
        // containers, so re-entering this state does not re-add a view that has a parent.
        if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
            showInContainer(R.id.bottom_view_container, bottomView);
        }
        if (stateController.isCrewTypesShown()) {
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            // When crew types are turned off, the container is emptied so an old panel cannot stay
            // visible or count toward the menu height.
            clearContainer(R.id.crew_types_view_container);
        }
        // The main container is always emptied first. Unless the addresses view is already there,
        // whatever screen was shown before is replaced by it.
        clearContainer(R.id.main_view_container);
        if (!isViewInContainer(R.id.main_view_container, addressesView)) {
            showInContainer(R.id.main_view_container, addressesView);
        }
        // The pre-screen may have been faded out by a drag or transition animation. Full alpha is
        // restored so it appears correctly the next time it is shown.
        preScreenView.setAlpha(1.0F);
        if (OrderController.getInstance().isPaymentEnabled() && OrderController.getInstance().isSessionOk()) {
            // While payment is enabled and the session is valid, the bottom buttons are hidden on
            // this screen. calculateMenuHeight subtracts their height under the same condition.
            bottomView.setButtonsVisible(false);
        }
        updateBottomButtons();
        refresh();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onNothingSelected();
            // These calls read the field directly, not the local copy that passed the null check.
            listener.setMenuButtonVisible(true);
            listener.setLocationButtonVisible(true);
            listener.updateMapPadding();
        }
        // The transition controller is told about the new screen before the containers are set
        // back to wrap content, so the next measurement uses the new content.
        stateController.onDisplayingTypeChanged(screen);
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        ViewAnimationUtils.setWrapContentHeight(bottomContainer);
    }

    private void onPaymentAmountBackClick(View view) {
        PaymentAmountView amountView = paymentAmountView;
        if (amountView != null) {
            amountView.cancelAmountInput();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refresh();
        }
    }

    private void showPreScreen() {
        // The pre-screen shows no bottom or crew-types panels. Both containers are emptied and set
        // to wrap content so they collapse to their empty height.
        clearContainer(R.id.bottom_view_container);
        ViewAnimationUtils.setWrapContentHeight(bottomContainer);
        clearContainer(R.id.crew_types_view_container);
        ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
        showInContainer(R.id.main_view_container, preScreenView);
        preScreenView.refresh();
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        updateTabsVisibility();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.setMenuButtonVisible(true);
            // The location button is hidden on the pre-screen, while NOTHING_SELECTED shows it.
            listener.setLocationButtonVisible(false);
        }
        setDisplayingType(OrderScreen.PRE_SCREEN);
        refresh();
    }

    private void onPagerBackClick(View view) {
        MainPagerView pager = pagerView;
        if (pager != null) {
            pager.closePager();
        }
    }

    private void logPaymentOptionsOpen() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_payment_options_open", new Bundle());
    }

    private void onAuctionAmountBackClick(View view) {
        AuctionAmountView amountView = auctionAmountView;
        if (amountView != null && amountView.isEditing()) {
            auctionAmountView.cancelEditing();
        }
        // In multi-address mode leaving the auction amount always returns to NOTHING_SELECTED;
        // otherwise it returns to the screen saved before the amount view opened.
        setDisplayingType(OrderController.getInstance().isMultiAddressEnabled()
                ? OrderScreen.NOTHING_SELECTED
                : previousDisplayingType);
        refresh();
    }

    private void logRequirementsOpen() {
        if (isRequirementsMode()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderController.getInstance().isPreOrder()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    private void onStopsBackClick(View view) {
        View stopsView = stopsMenuView;
        if (stopsView != null && stopsView.isAttachedToWindow()) {
            stopsMenuView.closeStops();
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refresh();
        }
    }

    private void logPreOrderOpen() {
        if (OrderController.getInstance().isPreOrder()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    private void onStopDetailBackClick(View view) {
        View detailView = stopDetailView;
        if (detailView != null && detailView.isAttachedToWindow()) {
            // The route transport is cleared and further loading is disabled before returning to
            // the saved screen, so a late load cannot reopen stop details.
            RouteRepository.getInstance().setRouteTransport(null);
            stopDetailView.closeStopDetails();
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refresh();
        }
    }

    // общая высота меню
    private void publishMenuHeight() {
        // The corner radius is part of the published height because the rounded top sits above the
        // main container. For example, radius 16, main 300, crew types 120 and bottom 80 publish
        // 516. The crew-types part counts as 0 when the panel is turned off.
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int mainHeight = ViewAnimationUtils.measureHeight(mainContainer);
        int crewTypesContainerHeight = stateController.isCrewTypesShown()
                ? ViewAnimationUtils.measureHeight(crewTypesContainer)
                : 0;
        int bottomHeight = ViewAnimationUtils.measureHeight(bottomContainer);
        appSettings.setMenuHeight(cornerRadius + mainHeight + crewTypesContainerHeight + bottomHeight);
    }

    private PropertyAnimator.EndListener buildAfterLayoutCallback(PropertyAnimator.EndListener endListener) {
        if (endListener != null) {
            // With no caller listener, the default end handler is used, so a completed animation
            // always gets handled.
            return () -> handleAnimationEnd(endListener);
        }
        return () -> handleDefaultAnimationEnd();
    }

    private void onCombinedOrderBackClick(View view) {
        View orderView = combinedOrderView;
        if (orderView != null && orderView.isAttachedToWindow()) {
            combinedOrderView.closeCombinedOrder();
        }
    }

    private void updateBottomViewHeightTag() {
        if (bottomView.getTag() == null) {
            setHeightTag(ViewAnimationUtils.measureHeight(bottomView), bottomView);
        }
    }

    private DragTouchInfo createMenuTouchEvent(MotionEvent event) {
        DragTouchInfo touchInfo;
        // Stop routes use their own drag parameters; otherwise the parameters depend only on the
        // current screen.
        if (hasStops()) {
            touchInfo = DragTouchParamsFactory.createForStops(displayingType);
        } else {
            touchInfo = DragTouchParamsFactory.create(displayingType);
        }
        touchInfo.preScreenView = preScreenView;
        touchInfo.crewTypesView = crewTypesView;
        touchInfo.bottomView = bottomView;
        touchInfo.motionEvent = event;
        touchInfo.crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        return touchInfo;
    }

    private void onComboAddressesBackClick(View view) {
        MenuComboAddressesView addresses = comboAddressesView;
        if (addresses != null) {
            addresses.closeComboAddresses();
        }
    }

    private void showSavedAddressSelection() {
        AddressFocus focus = SavedAddressesProvider.getInstance().getAddressFocus();
        OrderScreen screen;
        if (focus == AddressFocus.DEPARTURE) {
            screen = OrderScreen.SELECTING_DEPARTURE_ADDRESS;
        } else {
            // Any focus other than departure or arrival leaves the current screen unchanged.
            if (focus != AddressFocus.ARRIVAL) {
                return;
            }
            screen = OrderScreen.SELECTING_ARRIVAL_ADDRESS;
        }
        setDisplayingType(screen);
    }

    /**
     * Available content height below the small header. Example: container 1200, header 100, radius
     * 16 gives 1084. With the bottom view counted (bottom 200, minus 60 of hidden buttons = 140),
     * it becomes 944. With payment enabled, the second corner radius is subtracted as well.
     */
    private int calculateMenuHeight(boolean withBottomView) {
        OrderController controller = OrderController.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int measuredHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomContainer.getMeasuredHeight();
        // Under payment with a valid session the bottom buttons are hidden, so their height is not
        // taken off the available space.
        if (controller.isPaymentEnabled() && controller.isSessionOk()) {
            bottomHeight -= bottomView.getButtonsViewHeight();
        }
        int height = measuredHeight - headerHeight - cornerRadius;
        if (withBottomView) {
            height -= bottomHeight;
            if (controller.isPaymentEnabled()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

    private void onJaldaToRequestBackClick(View view) {
        JaldaToRequestView requestView = this.jaldaToRequestView;
        if (requestView != null) {
            requestView.closeRequest();
        }
    }

    private void updateCrewTypesHeightTag() {
        if (crewTypesView.getTag() == null) {
            setHeightTag(ViewAnimationUtils.measureHeight(crewTypesView), crewTypesView);
        }
    }

    private void hideDraggableContainer() {
        if (draggableContainer.getVisibility() == VISIBLE) {
            draggableContainer.setVisibility(GONE);
        }
    }

    private void onJaldaToMenuBackClick(View view) {
        JaldaToMenuView menuView = this.jaldaToMenuView;
        if (menuView != null) {
            menuView.closeMenu();
        }
    }

    private void applyDefaultRequirements() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        // Defaults are applied only when the selected type has no requirements yet. Choices the
        // user already made are never overwritten.
        List requirements = RequirementsRepository.getInstance().getRequirementsFor(type, false, false);
        List defaultRequirements = RequirementsRepository.getInstance().getDefaultRequirements(type);
        if ((requirements == null || requirements.isEmpty()) && defaultRequirements != null
                && !defaultRequirements.isEmpty()) {
            RequirementsRepository.getInstance().setRequirements(type, defaultRequirements);
        }
    }

    private void hideDraggableContainerAnchor() {
        // The anchor is hidden based on the container's visibility, not its own.
        if (draggableContainer.getVisibility() == VISIBLE) {
            draggableContainerAnchor.setVisibility(GONE);
        }
    }

    private void onTransportTypeBackClick(View view) {
        JaldaToTypeView typeView = transportTypeView;
        if (typeView != null) {
            typeView.closeTypes();
        }
    }

    private void resetToNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
    }

    private void initViews() {
        Context context = getContext();
        // The layout has to be inflated into this view before any findViewById call below;
        // otherwise the lookups return null.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);
        preScreenView = new MenuPreScreenView(context);
        preScreenView.setListener(this);
        // The pre-screen view and its listener are set up before anything else, since later setup
        // steps show or measure it.
        initPreScreen();
        draggableContainer = (ViewGroup) findViewById(R.id.draggable_container);
        tabLayout = (TabLayout) findViewById(R.id.indicator);
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = (ViewGroup) findViewById(R.id.all_menu_container);
        mainContainer = (InterceptableFrameLayout) findViewById(R.id.main_view_container);
        // The main container intercepts touches so drags over its content can move the menu and
        // are not handled only by child views.
        mainContainer.setInterceptable(true);
        bottomContainer = (ViewGroup) findViewById(R.id.bottom_view_container);
        topContainer = (ViewGroup) findViewById(R.id.top_view_container);
        // The top container starts hidden, so it takes no space until a screen needs it.
        topContainer.setVisibility(GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setExpandable(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        addressDetailsView = new AddressDetailsView(context);
        addressDetailsView.setListener(this);
        addressesView = new MainMenuAddressesView(context);
        addressesView.setListener(this);
        crewTypesContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);
        crewTypesView = new MenuSelectCrewTypeView(context);
        crewTypesView.setListener(this);
        crewTypesView.refresh();
        crewGroupDetailView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailView.setListener(this);
        crewGroupDetailView.setIndicator(tabLayout);
        crewGroupDetailView.refresh();
        superGroupView = new CrewSuperGroupView(context);
        superGroupView.setListener(this);
        partnerWebView = new PartnerWebView(context);
        partnerWebView.setListener(this);
        initPagerView();
        initPaymentTabsView();
        bottomView = new MenuBottomView(context);
        bottomView.setListener(this);
        crewTypeDetailsView = new CrewTypeDetailsView(context);
        crewTypeDetailsView.setListener(this);
        jaldaToRequestView = new JaldaToRequestView(context);
        jaldaToRequestView.setListener(this);
        jaldaToMenuView = new JaldaToMenuView(context);
        jaldaToMenuView.setListener(this);
        workTypesView = new JaldaToWorkTypesView(context);
        workTypesView.setListener(this);
        requirementsListView = new RequirementsListView(context);
        requirementsListView.setDisplayMode(RequirementsAdapter.DisplayMode.PARAMS);
        requirementsListView.setListener(this);
        transportTypeView = new JaldaToTypeView(context);
        transportTypeView.setListener(this);
        transportTypeView.setIndicator(tabLayout);
        transportTypeView.refresh();
        extraInfoView = new ExtraInfoView(context);
        extraInfoView.setListener(this);
        requirementView = new RequirementAdditionalView(context);
        requirementView.setListener(this);
        commentView = new MenuCommentView(context);
        commentView.setListener(this);
        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);
        referralCodeView = new ReferralCodeMenuView(context);
        referralCodeView.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        paymentAmountView = new PaymentAmountView(context);
        paymentAmountView.setListener(this);
        paymentAmountView.setDisplayMode(PaymentAmountView.DisplayMode.MAIN_SCREEN);
        auctionAmountView = new AuctionAmountView(context);
        auctionAmountView.setListener(this);
        auctionAmountView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        stopsMenuView = new StopsMenuView(context);
        stopsMenuView.setListener(this);
        stopsMenuView.setIndicator(tabLayout);
        stopsMenuView.refresh();
        stopDetailView = new StopDetailView(context);
        stopDetailView.setListener(this);
        combinedOrderView = new CombinedOrderView(context);
        combinedOrderView.setListener(this);
        // Touch, drag and subscription setup run only after every child view exists, because their
        // callbacks can reach any of these fields.
        initTouchListeners();
        initDraggableContainer();
        subscribeToUpdates();
        updateViews();
        initObservers();
        initBackClickListeners();
        // initTransitions creates stateController, which several helpers read. It runs before
        // restoreState, so restoring a screen can use it.
        initTransitions();
        restoreState();
    }

    private void onCommentBackClick(View view) {
        MenuCommentView comment = commentView;
        if (comment != null) {
            comment.closeComment();
        }
    }

    private void showAddressSuggestions() {
        previousDisplayingType = displayingType;
        // With stops, the full address editor opens. When coming from the pre-screen, arrival
        // suggestions are shown; otherwise departure suggestions are shown.
        setDisplayingType(hasStops() ? OrderScreen.EDITING_ALL_ADDRESS
                : previousDisplayingType == OrderScreen.PRE_SCREEN ? OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                : OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    private void initTransitions() {
        // attachContainer is deferred until the first layout so the controller receives a
        // container that has been measured. The listener removes itself so this runs once.
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                stateController.attachContainer(allMenuContainer);
            }
        });
        // The controller is created synchronously here. The layout callback above always runs
        // after this assignment, because layout cannot happen while this method is still running
        // on the UI thread.
        stateController = new MainMenuTransition(allMenuContainer, bottomView, paymentTabsView, crewTypesView, getContext());
        dragHandler = new MenuDragHandler();
        stateTransitions = new StateTransitions();
        screenTransitions = new ScreenTransitions();
    }

    private void onWorkTypesBackClick(View view) {
        JaldaToWorkTypesView typesView = this.workTypesView;
        if (typesView != null) {
            typesView.closeWorkTypes();
        }
    }
}
