package com.zenrenix.taxophone.view.view.main_menu;

import address.model.AddressFocus;
import address.model.MapScreenContext;
import address.model.OrderScreen;
import address.model.OrderStep;
import analytics.AnalyticsTracker;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import androidx.appcompat.app.AppCompatActivity;
import animation_state.AnimationQueueRunner;
import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.dialog2.MessageDialog;
import app.garlavex.GarlaVexManager;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import app.jaldato.JaldaToWorkTypesView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.log.AppLogger;
import app.menu.animation.MainMenuTransition;
import app.order.OrderController;
import app.routes.RouteRepository;
import app.startup.SessionDataLoader;
import app.util3.DisplayUtils;
import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;
import app.widget.SwipeDetector;
import appstate.PaymentManager;
import auth.AuthProvider;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import config.ConfigProvider;
import crewtypes.CrewTypeManager;
import gesture.MenuDragHandler;
import io.reactivex.disposables.CompositeDisposable;
import jaldato.ExtraInfoView;
import java.util.List;
import java.util.Queue;
import menu.MenuController;
import menu.MenuStateMachine;
import app.chat.RequirementsAdapter;
import presenter.MainMenuPresenter;
import requirements.RequirementsRepository;
import settings.AppSettings;
import settings2.JaldaToRepository;
import touch.DragTouchInfo;
import touch.DragTouchParamsFactory;
import widget.MappingView;

public class MainMenuView extends OverScrollContainer implements MainMenuAddressesView.AddressesListener,
        MainMenuView2.MainMenuListener, MenuSelectCrewTypeView.CrewTypeSelectionListener,
        PaymentMenuView.PaymentMenuListener, MenuSelectRequirementsTabsView.MenuListener,
        JaldaToRequestView.RequestListener, JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener, CrewTypePagerView.CrewGroupListener,
        MainMenuPagerView.PagerListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener,
        MenuSelectPreOrderView.MenuSelectPreOrderListener, PaymentTabsView.TabSelectionListener,
        RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener, CrewTypeMenuView.GroupListener, PartnerWebView.CloseListener,
        ExtraInfoView.ExtraInfoListener, SelectCrewView.CrewSelectionListener, MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener, MenuActionListener, MenuPreScreenView.Listener,
        MenuComboAddressesView.AddressListener, AddressDetailsView.AddressDetailsListener,
        RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopListListener,
        StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {
    private MainMenuPagerView pagerView;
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
    private RequestAmountView paymentAmountView;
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
    private MainMenuView2 bottomView;
    private MenuStateMachine.State pendingMenuState;
    private SelectCrewView crewTypeDetailsView;
    private boolean isTouchDown;
    private MenuSelectCrewTypeView crewTypesView;
    private boolean isScrollingMenu;
    private CrewTypeMenuView superGroupView;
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
    private final CompositeDisposable disposables = new CompositeDisposable();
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
    private boolean indicatorVisible, animationEnabled = true, isCommentShown;
    private boolean isMainPanelShown, isAnimating, skipCrewTypeSelection, needToNotifyHeight;
    private boolean footerHidden, isBottomShown, needToRestoreState, upAllowed = false;
    private boolean downAllowed = false;

    // These three fields hold -1 until the matching height is reported. updateBottomPadding relies
    // on -1 meaning "not measured yet".
    private int lastStateIndex = -1;
    private int crewTabIndex = -1;
    private int bottomOffset = -1;
    /**
     * Subject handed out by getHeightMeasureSubject.
     */
    private final io.reactivex.subjects.BehaviorSubject eventBus = io.reactivex.subjects.BehaviorSubject.create();

    private ViewGroup hiddenContainer;
    private boolean isCrewSelecting = false;
    private SwipeDetector animationHelper;

    //flags

    private boolean isExpanded;
    private boolean isCarMenuShown;
    private boolean isDriverMenuShown;
    private boolean crewGroupShown;
    private boolean bonusOpenedFromMainScreen;
    private boolean crewTypesShown;

    private boolean invoiceShown;

    private boolean isFooterVisible;
    private boolean needToMeasureView;
    private boolean openedFromMainScreenButton;
    private boolean allowSelection = true;
    private MappingView mappingView;

    private boolean isDeliveryShown;

    private SwipeDetector.SwipeDirection dragDirection;

    private boolean isCommentShown2;
    private boolean addressesLocked = true;
    private boolean isDetailShown = false;
    private View routeLoadingIndicator;
    private TransportDetailView transportDetailView;
    private MenuController menuController;
    private ConfigProvider config;
    private MainMenuPresenter presenter;
    private RouteDrawer routeDrawer;
    private MainMenuStateController menuStateController;
    private OrderScreen specialPageState;
    private ViewGroup topPanel;
    private ViewGroup bottomPanel;
    private ViewGroup detailContainer;
    private boolean isMenuExpanded;
    private boolean v5CrewGroupShown;
    private int specialStateTaxiPageIndex = -1;

    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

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
        SelectCrewView detailsView = crewTypeDetailsView;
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
        MainMenuView2 bottom = bottomView;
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
                    paymentTabsView.onAttached();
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
        MainMenuView2 bottom = bottomView;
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
        onAttached();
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
        RequestAmountView amountView = paymentAmountView;
        if (amountView != null) {
            amountView.cancelAmountInput();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            onAttached();
        }
    }

    private void onPreScreenShown() {
        // The pre-screen shows no bottom or crew-types panels. Both containers are emptied and set
        // to wrap content so they collapse to their empty height.
        clearContainer(R.id.bottom_view_container);
        ViewAnimationUtils.setWrapContentHeight(bottomContainer);
        clearContainer(R.id.crew_types_view_container);
        ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
        showInContainer(R.id.main_view_container, preScreenView);
        preScreenView.onAttached();
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        updateTabsVisibility();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.setMenuButtonVisible(true);
            // The location button is hidden on the pre-screen, while NOTHING_SELECTED shows it.
            listener.setLocationButtonVisible(false);
        }
        setDisplayingType(OrderScreen.PRE_SCREEN);
        onAttached();
    }

    private void onPagerBackClick(View view) {
        MainMenuPagerView pager = pagerView;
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
        onAttached();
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
            onAttached();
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
            onAttached();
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
        crewTypesView.onAttached();
        crewGroupDetailView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailView.setListener(this);
        crewGroupDetailView.setIndicator(tabLayout);
        crewGroupDetailView.onAttached();
        superGroupView = new CrewTypeMenuView(context);
        superGroupView.setListener(this);
        partnerWebView = new PartnerWebView(context);
        partnerWebView.setListener(this);
        initPagerView();
        initPaymentTabsView();
        bottomView = new MainMenuView2(context);
        bottomView.setListener(this);
        crewTypeDetailsView = new SelectCrewView(context);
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
        paymentAmountView = new RequestAmountView(context);
        paymentAmountView.setListener(this);
        paymentAmountView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);
        auctionAmountView = new AuctionAmountView(context);
        auctionAmountView.setListener(this);
        auctionAmountView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        stopsMenuView = new StopsMenuView(context);
        stopsMenuView.setListener(this);
        stopsMenuView.setIndicator(tabLayout);
        stopsMenuView.onAttached();
        stopDetailView = new StopDetailView(context);
        stopDetailView.setListener(this);
        combinedOrderView = new CombinedOrderView(context);
        combinedOrderView.setListener(this);
        // Touch, drag and subscription setup run only after every child view exists, because their
        // callbacks can reach any of these fields.
        initTouchListeners();
        initDraggableContainer();
        subscribeToUpdates();
        onAttached();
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

    public void refreshPager() {
        if (pagerView != null)
            pagerView.markPagerForRebuild();
    }

    @Override
    public void onCrewTypeClicked(CrewType crewType) {
        // Only the first launch reacts to a crew type click. A route-capable setup opens the route
        // whose id equals the crew type id; otherwise the crew type detail screen opens.
        if (isFirstLaunch) {
            if (RouteRepository.getInstance().isAvailable()) {
                Route route = RouteRepository.getInstance().getRouteById(crewType.getCrewTypeId());
                stopsMenuView.setCurrentRoute(route);
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                onAttached();
            } else {
                crewGroupDetailView.setSelectedCrewType(crewType);
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                setNeedToUseAnimation(true);
                onAttached();

                AnalyticsTracker.getInstance().logNavigationEvent();
            }
        }
    }

    @Override
    public void onAmountChanged(double amount) {
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            // The footer button is enabled only for a strictly positive amount.
            bottomView.setFooterButtonState(amount > 0);
        }
    }

    @Override
    public boolean isEntranceRequired() {
        // An entrance is required only while the entrance screen is shown.
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    @Override
    public void onBackRequested() {
        updateCrewTypeDisplay();
        setNeedToUseAnimation(true);
        onAttached();

        if (listener != null)
            listener.onEditFinished();
    }

    @Override
    public void onEditRequested() {
    }

    public void refreshCrewTypesForType(CrewType crewType) {
        crewTypesView.setNeedToUpdateList(true);

        // The list is rebuilt and the type is set only on the bus screen. Other screens only get
        // the update flag.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            crewTypesView.onAttached();
            crewTypesView.setCrewType(crewType);
        }

        if (crewTypesView != null)
            crewTypesView.selectJaldaTo();
    }

    @Override
    public void onFinishViewEvent() {
        if (listener != null)
            listener.onCancelled();
    }

    @Override
    public void onDismissed() {
        isBottomShown = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onAddressesChanged() {
        OrderScreen screen = OrderScreen.EDITING_ALL_ADDRESS;

        setDisplayingType(screen);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(screen);

        onAttached();
    }

    @Override
    public void onRefreshRequested() {
        pagerView.setScrollable(true);
    }

    public void updateBottomPadding() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        boolean transportUseAddress = JaldaToRepository.getInstance().isUseDestinations();

        boolean supportMultiAddress = OrderController.getInstance().isMultiAddressEnabled();

        if (displayingType == OrderScreen.PRE_SCREEN) {
            // On the pre-screen the padding depends only on lastStateIndex, so it is skipped while
            // that value is still unmeasured.
            if (lastStateIndex == -1) return;
            appSettings.setBottomPadding(lastStateIndex + cornerRadius);
        } else if (displayingType == OrderScreen.BUS_SELECTED) {
            int crewTypeListScreenHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
            int topMarginLastItem = (int) getResources().getDimension(R.dimen.extra_medium_margin);

            appSettings.setBottomPadding(crewTypeListScreenHeight + cornerRadius + topMarginLastItem);
        } else if (CrewTypeManager.getInstance().isCrewTypesHidden()) {
            int bottomNormalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
            // With crew types hidden, bottomOffset is not checked for -1, so an unmeasured offset
            // lowers the padding by one pixel.
            appSettings.setBottomPadding(bottomOffset + cornerRadius + bottomNormalMargin);
        } else {
            // A value of -1 means that measurement has not arrived yet. The padding is left
            // unchanged until the state and tab heights are known, and also the bottom offset when
            // the bottom panel is shown; otherwise -1 would enter the sum.
            if (lastStateIndex == -1 || crewTabIndex == -1 || (stateController.isBottomPanelShown() && bottomOffset == -1))
                return;

            // The buttons row height is subtracted only when special transport uses destinations
            // or multi-address is enabled. In every other case nothing is subtracted.
            int buttonsViewHeight = transportUseAddress || supportMultiAddress
                    ? bottomView.getButtonsViewHeight() : 0;

            // Sums the measured heights into the map's bottom padding. For example, lastStateIndex
            // 400, crewTabIndex 120, buttons 60, bottomOffset 80 and corner radius 16 give 400 +
            // 120 - 60 + 80 + 16 = 556.
            int actualHeight = lastStateIndex + crewTabIndex - buttonsViewHeight + bottomOffset + cornerRadius;

            appSettings.setBottomPadding(actualHeight);
        }
    }

    public void setOrderButtonEnabled(boolean enabled) {
        if (bottomView != null)
            bottomView.setLoadingState(enabled);

        if (combinedOrderView != null && combinedOrderView.isAttachedToWindow())
            combinedOrderView.setOrderButtonStateEnabled(enabled);
    }

    @Override
    public void openAuctionSettings() {
        // The auction screen opens only once preliminary order info exists.
        if (OrderController.getInstance().getPreliminaryInfo() != null) {
            OrderScreen screen = OrderScreen.AUCTION;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onAttached();
        }
    }

    @Override
    public void showPartnerCrewType(CrewType partnerCrewType) {
        // The crew type must carry the PARTNER group property; a frame partner is handled by
        // showFramePartnerCrewType.
        if (partnerCrewType != null
                && partnerCrewType.getCrewGroupProperties() != null
                && partnerCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            setDisplayingType(OrderScreen.PARTNER);
            setNeedToUseAnimation(true);
            partnerWebView.setCrewType(partnerCrewType);

            onAttached();

            AnalyticsTracker.getInstance().logPreferenceValue(partnerCrewType.getCrewTypeId());
            // isMainPanelShown is set only after the partner screen has been updated.
            isMainPanelShown = true;
        }
    }

    public void refreshComboAndPreScreen() {
        if (comboAddressesView != null)
            comboAddressesView.refreshSavedAddresses(true);

        if (preScreenView != null)
            preScreenView.onAttached();
    }

    @Override
    public void onSelectionCleared() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        if (listener != null) listener.onSearchStarted();
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public boolean isExpandable() {
        // Only the empty selection and the pre-screen can be expanded by dragging.
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    public boolean isPreScreenPending() {
        // The pre-screen counts as pending when it was the screen shown before the current one.
        return previousDisplayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onBackPressed3() {
        selectDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onNextStep() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        onAttached();
    }

    @Override
    public void onDismissed3() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        onAttached();
    }

    @Override
    public void onPaymentsUpdated() {
        if (listener != null)
            listener.onOrderCompleted();
    }

    @Override
    public void collapseAnimated(View start, View pre, View bottom, View[] otherViews,
                                 int bottomHeight, PropertyAnimator.EndListener endListener) {
        // The end listener is wrapped so that it runs after layout rather than straight away when
        // the collapse finishes.
        if (listener != null)
            listener.startCollapseAnimation(start, pre, bottom, otherViews, crewTypesView,
                    crewTypesContainer, bottomHeight, buildAfterLayoutCallback(endListener));
    }

    @Override
    public void onCancel() {
        // The pre-screen is restored only when the comment panel was open. isFirstLayout is
        // cleared on every cancel.
        if (isCommentShown) {
            isCommentShown = false;
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.PRE_POSITION);

            ViewAnimationUtils.setWrapContentHeight(mainContainer);

            // The pre-screen is attached only if it is missing, so it is never added to the
            // container twice.
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }

            // The fade runs only when the view is not fully opaque.
            if (preScreenView.getAlpha() != 1f)
                preScreenView.animate().alpha(1f).setDuration(150).start();

            // The bottom menu and the crew type list are removed so that only the pre-screen
            // remains in the pre position.
            if (isViewInContainer(R.id.bottom_view_container, bottomView))
                clearContainer(R.id.bottom_view_container);

            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView))
                clearContainer(R.id.crew_types_view_container);

            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }

        isFirstLayout = false;
    }

    @Override
    public void showFramePartnerCrewType(CrewType partnerCrewType) {
        if (partnerCrewType != null
                && partnerCrewType.getCrewGroupProperties() != null
                && partnerCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            setDisplayingType(OrderScreen.FRAME_PARTNER);
            setNeedToUseAnimation(true);
            partnerWebView.setCrewType(partnerCrewType);

            onAttached();

            isMainPanelShown = true;
        }
    }

    @Override
    public void onSelectionChanged2() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);

        if (listener != null)
            listener.onPaymentChanged();
    }

    @Override
    public void expandAnimated(View start, View pre, View bottom, View[] otherViews, int bottomHeight,
                               int deltaY, PropertyAnimator.EndListener endListener) {
        // Skipped when the previous screen was BUS_SELECTED, so leaving the bus screen never
        // starts the listener's expand animation.
        if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
            listener.startExpandAnimation(start, pre, bottom, otherViews, crewTypesView,
                    crewTypesContainer, bottomHeight, deltaY, endListener);
    }

    @Override
    public void onCommentRequested() {
        allowClick();
    }

    @Override
    public boolean canSubmitAuction() {
        // Outside the auction screen submission is never blocked by the auction amount.
        if (displayingType != OrderScreen.AUCTION) {
            return true;
        } else
            return auctionAmountView.isAmountAcceptable();
    }

    @Override
    public void resetJaldaTo() {
        extraInfoView.reset();
    }

    public void updateBonuses() {
        if (bonusView != null)
            bonusView.updateBonuses();
    }

    @Override
    public void onPageSelected(int position) {
        hideKeyboard(this);
        // Page positions come from the adapter, so each branch compares against the current
        // layout. Tab index 1 is payment, 0 is requirements and 2 is pre-order.
        if (position == pagerView.getPagerAdapter().paymentOptionsPosition) {
            OrderScreen screen = OrderScreen.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            sendPaymentOptionsOpenEvent();
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(1);

            if (!PaymentManager.getInstance().isDraggingAllowed()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position == pagerView.getPagerAdapter().requirementsPosition) {
            OrderScreen screen = OrderScreen.SELECTING_REQUIREMENTS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            sendRequirementsOpenEvent();
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(0);

            // This branch only turns dragging on. If an expanded requirement exists, the dragging
            // state is left as it was.
            if (!RequirementsRepository.getInstance().hasExpandedRequirement())
                setMainContainerDraggingState(true);
        } else if (position == pagerView.getPagerAdapter().preOrderPosition
                && OrderController.getInstance().isMultiAddressEnabled()) {
            OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(2);

            setMainContainerDraggingState(false);
            sendPreOrderOpenEvent();
        }
        // The bottom menu is refreshed for every page, including positions that matched no branch.
        bottomView.onAttached();
    }

    @Override
    public void onFooterBlocked(boolean blocked) {
        bottomView.setFooterButtonState(!blocked);
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        extraInfoView.setTransportItem(item);
    }

    @Override
    public void onAuctionAmountChanged(double amount) {
        if (auctionAmountView != null) {
            // A zero amount switches the auction off and stores 0.0. Any other value, negative
            // included, switches it on with that amount.
            if (amount != 0.0) {
                PaymentManager.getInstance().setAuctionAmountEnabled(true);
                PaymentManager.getInstance().setAuctionAmount(amount);
            } else {
                PaymentManager.getInstance().setAuctionAmountEnabled(false);
                PaymentManager.getInstance().setAuctionAmount(0.0);
            }
        }
    }

    public void setNeedToRestoreState() {
        needToRestoreState = true;
    }

    @Override
    public void resetMenuState() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null) {
            OrderScreen screen;
            if (crewType.isBusType()) {
                setNeedToLoadRouteTransport(false);
                if (bottomView != null)
                    bottomView.setDisplayingType(OrderStep.BUS_SELECTED);
                screen = OrderScreen.BUS_SELECTED;
            } else {
                if (bottomView != null)
                    bottomView.setDisplayingType(OrderStep.NOTHING_SELECTED);
                screen = OrderScreen.NOTHING_SELECTED;
            }
            setDisplayingType(screen);
        }

        if (crewGroupDetailView != null && crewGroupDetailView.isAttachedToWindow())
            crewGroupDetailView.resetSelection();

        if (stopsMenuView != null && stopsMenuView.isAttachedToWindow()
                && RouteRepository.getInstance().isAvailable())
            stopsMenuView.reloadStops();

        if (addressesView != null)
            addressesView.reloadAddresses();

        if (listener != null)
            listener.onCrewTypeChanged();

        onCloseRequested();

        if (JaldaToRepository.getInstance().isUseDestinations())
            jaldaToRequestView.reload();

        createOrderView();
        setNeedToUseAnimation(true);
        // The first child and the container are both hidden (INVISIBLE keeps their space) unless
        // the normal selecting flow applies.
        mainContainer.getChildAt(0).setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        mainContainer.setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPreOrderClicked() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null) {
                OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
                // A second click on pre-order while it is already shown returns to
                // NOTHING_SELECTED, so the button toggles.
                if (displayingType != screen) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPosition);
                    setTabsAndButtonDisplayingType(screen);
                    setDisplayingType(screen);
                    setMainContainerDraggingState(false);
                } else {
                    OrderScreen nothingSelected = OrderScreen.NOTHING_SELECTED;
                    setTabsAndButtonDisplayingType(nothingSelected);
                    setDisplayingType(nothingSelected);
                    onAttached();
                }
            }
        }
    }

    public void updateJaldaToMenu() {
        jaldaToMenuView.refreshItems();
    }

    @Override
    public void onOrderConfirmed() {
        // The order button is disabled before the order is prepared and submitted.
        if (combinedOrderView != null)
            combinedOrderView.setOrderButtonStateEnabled(false);

        // The order is prepared before it is submitted.
        OrderController.getInstance().prepareOrder();
        submitOrder();
    }

    @Override
    public void setCrewTypesSelectable(boolean selectable) {
        crewTypesView.setSelectable(selectable);
    }

    @Override
    public void expandMenu() {
        // The pre-screen is shown only after the drag animator reaches EXPANDED.
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).thenRun(() -> showPreScreen2());
    }

    @Override
    public void onMenuHeightChanged(int height) {
        dragAnimator.setTargetMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setMenuExpandedHeight(getMenuExpandedHeight());
        stateController.setMenuHeight(height);
        if (listener != null) {
            // The height is stored as a tag only on the pre-screen, and only while a listener is
            // set.
            if (displayingType == OrderScreen.PRE_SCREEN)
                setViewTag(height, mainContainer);

            // Posted so that the tab position is computed after the pre-screen has been laid out
            // with the new height.
            preScreenView.post(() -> setTabPosition(height));
        }
    }

    @Override
    public void onAddStopClicked() {
        isBottomShown = true;
        // A null destination is appended as a placeholder. The editing index then points at it,
        // for example index 2 when the count becomes 3.
        OrderController.getInstance().getOrder().addDestinationAddress(null);
        int destinationAddressesCount = OrderController.getInstance().getOrder().getDestinationAddressesCount();
        OrderController.getInstance().setEditingAddressIndex(destinationAddressesCount - 1);
        onAddressPlaceholderSelected();
        AnalyticsTracker.getInstance().logStopAdded();
        AnalyticsTracker.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void onCrewTypesLoaded() {
        JaldaToRepository transportRepository = JaldaToRepository.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        createOrderView();
        createCrewTypesView();
        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.onAttached();
        }

        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (addressesView != null) {
            addressesView.setNeedAnimation(true);
            // Addresses are reloaded only for crew types of the listed kinds; a null selection
            // leaves them untouched.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType() || crewType.isNormalOrBusType()
                    || crewType.isSuperGroup() || crewType.isHidden() || crewType.isJaldaTo())) {
                addressesView.reloadAddresses();
                addressesView.onAttached();
            }
        }

        if (listener != null)
            listener.onCrewTypeChanged();

        if (pagerView != null)
            pagerView.markPagerForRebuild();

        if (transportRepository.isUseDestinations()) {
            jaldaToRequestView.reload();
            // The menu is closed on reload except while a departure or arrival address is being
            // picked, so an open address search is kept.
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (bottomView != null)
                    bottomView.setUseAnimation(true);
                onClose();
            }
        }

        if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && (displayingType != OrderScreen.BUS_SELECTED || crewType.isNormalOrBusType())
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                onClose();
            }
        }

        if (partnerWebView != null && crewType != null && crewType.isPartnerType())
            partnerWebView.setCrewType(crewType);

        // A standalone bus type, selected while on a general screen, switches to the bus screen.
        // onBusSelected fires only on entering it, not when BUS_SELECTED was already the previous
        // screen.
        if (crewType != null && crewType.isBusType()
                && (displayingType == OrderScreen.NOTHING_SELECTED
                || displayingType == OrderScreen.SELECTING_CREW
                || displayingType == OrderScreen.PRE_SCREEN)
                && !crewType.isInSuperGroup() && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.BUS_SELECTED);
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
                listener.onBusSelected();
        } else if (crewType != null && !crewType.isBusType() && !crewType.isInSuperGroup() && !crewType.isSuperGroup()
                && displayingType == OrderScreen.BUS_SELECTED && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
        }

        // && binds tighter than ||. The branch runs for a non-null crew type that is neither
        // partner nor delivery, or one that sits in a super group.
        if (superGroupView != null && (crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType()
                || crewType != null && crewType.isInSuperGroup())) {
            // From here on crewType refers to the super group and may be null. The partner check
            // further down tests that super group, not the selected type.
            crewType = crewTypeManager.getSuperGroup(crewType);
            superGroupView.setSuperGroup(crewType);
            if (!transportRepository.isUseDestinations() && crewType != null
                    && !crewTypeManager.getSuperGroupCrewTypes(crewType).isEmpty()) {
                // skipCrewTypeSelection lets one caller land on NOTHING_SELECTED instead of the
                // crew type list. It is cleared at the end of this method.
                selectDisplayingType(skipCrewTypeSelection ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_CREW_TYPE);
            }
        }

        if (crewTypeDetailsView != null) {
            crewTypeDetailsView.setSelectable(false);
            crewTypeDetailsView.reloadCrews();
        }

        // For partner types the method returns here. The animation flag, the container visibility
        // and the skipCrewTypeSelection reset below do not happen on this path.
        if (partnerWebView != null && crewType != null && crewType.isPartnerType()) {
            partnerWebView.setCrewType(crewType);
            if (addressesView != null)
                addressesView.refreshCrewType();
            return;
        }

        if (addressesView != null)
            addressesView.refreshCrewType();

        setNeedToUseAnimation(true);
        mainContainer.getChildAt(0).setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        skipCrewTypeSelection = false;
    }

    @Override
    public void onAttached() {
        // Nothing is refreshed until the view is ready. The order is crew types, displaying state,
        // indicator, bottom view, then children.
        if (isReady()) {
            if (bottomView != null)
                bottomView.setLoadingState(true);

            updateCrewTypesVisibility();
            updateDisplayingState();
            updateIndicatorVisibility();
            updateBottomViewVisibility();
            refreshChildViews();

            // The flag is cleared before notifying, so the height is reported once per request.
            if (needToNotifyHeight) {
                needToNotifyHeight = false;
                notifyHeightWhenLaidOut();
            }

            loadCrewTypeRoutes();

            if (crewTypesView != null)
                crewTypesView.refreshList();
        }
    }

    public void showAvailableJaldaTo() {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            OrderScreen screen = OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            if (displayingType != screen) {
                setDisplayingType(screen);
                onAttached();
            }
        }
    }

    @Override
    public void onStopClicked(int stopId) {
        Stop stop = RouteRepository.getInstance().getStopById(stopId);
        if (stop != null) {
            selectDisplayingType(OrderStep.SHOW_STOPS_LIST);
            RouteRepository.getInstance().setSelectedStop(stop);
        }
    }

    @Override
    public void onDataChanged() {
        if (bottomView != null)
            bottomView.onAttached();

        if (paymentTabsView != null)
            paymentTabsView.onAttached();
    }

    @Override
    public void collapseMenu() {
        // The search tab is shown only after the collapse state is reached.
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).thenRun(() -> showSearchTab());
    }

    @Override
    public void onBonusClicked() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        onAttached();
    }

    public boolean isFooterButtonEnabled() {
        if (bottomView != null)
            return bottomView.isFooterButtonEnabled();
        return false;
    }

    @Override
    public void onScrollLockRequested() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onBottomMenuLayoutChanged() {
        if (listener != null)
            listener.onTabsChanged(bottomView);
    }

    @Override
    public void onPreScreenSwitched() {
        if (listener != null) {
            listener.setPreScreenShown(false);
            listener.setPreScreenButtonsShown(false);
        }
        // The bottom menu returns to wrap-content height before the state changes, so the animator
        // measures its natural size.
        ViewAnimationUtils.setWrapContentHeight(bottomView);
        // The reset to NOTHING_SELECTED waits until the drag animator reaches the main screen
        // state.
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).thenRun(() -> resetToNothingSelected());
        AnalyticsTracker.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onSelectionReset() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setTabsAndButtonDisplayingType(screen);
        setDisplayingType(screen);
        onAttached();
    }

    public void refreshCrewTypes() {
        if (crewTypesView != null)
            crewTypesView.onAttached();
    }

    @Override
    public void onDragAvailabilityChanged(boolean upAllowed, boolean downAllowed) {
        this.upAllowed = upAllowed;
        this.downAllowed = downAllowed;
        // Dragging of the main container stays enabled while either direction is allowed.
        setMainContainerDraggingState(downAllowed || upAllowed);
    }

    @Override
    public void onDismissRequested() {
        onCloseRequested();
    }

    public boolean isCommentShown() {
        return isCommentShown;
    }

    public void setFooterHidden(boolean hidden) {
        if (bottomView != null) {
            // footerHidden is recorded only when the bottom menu exists. Without it the call has
            // no effect.
            footerHidden = hidden;
            bottomView.setFooterHidden(hidden);
        }
    }

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    @Override
    public void onEntranceEditRequested() {
        // Only a change of screen sets animation and refreshes, so a repeat request leaves the
        // layout untouched.
        if (displayingType != OrderScreen.ADDING_ENTRANCE) {
            setDisplayingType(OrderScreen.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            onAttached();
        }
    }

    @Override
    public void onEntranceClicked() {
        setNeedToUseAnimation(true);
        // Unlike onEntranceEditRequested, this always resets the tabs and button and then notifies
        // the listener, even when the entrance screen is already shown.
        OrderScreen screen = OrderScreen.ADDING_ENTRANCE;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
        onAttached();
        if (listener != null) {
            listener.onSearchStarted();
        }
    }

    @Override
    public void onErrorShown(final String message) {
        if (listener != null) {
            // The error message goes to the listener's onPhoneEntered.
            listener.onPhoneEntered(message);
        }
    }

    public io.reactivex.subjects.BehaviorSubject getHeightMeasureSubject() {
        return eventBus;
    }

    public void collapseCrewPanel() {
        if (auctionAmountView != null) {
            auctionAmountView.collapse();
        }
    }

    public void resetPassengerView() {
        if (crewTypeDetailsView != null) {
            crewTypeDetailsView.refresh();
        }
    }

    public void addCrewInfoView(final View view) {
        // Any view already set as the overlay is replaced by this one.
        stateController.setOverlayView(view);
    }

    @Override
    public void openCreateOrderFlow() {
        if (listener != null) {
            listener.onInvoiceCleared();
        }
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
    }

    public OrderScreen getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * Maps an order step onto a screen and redraws. The requirements, payment and pre-order cases
     * refresh first and then select their tab (0, 1 and 2), because the tab is set on the view
     * that has just been redrawn.
     */
    @Override
    public void selectDisplayingType(final OrderStep type) {
        setNeedToUseAnimation(true);
        switch (type) {
            case NOTHING_SELECTED:
                // Closing does its own refresh, so this case returns and skips the refresh at the
                // end.
                onCloseRequested();
                return;
            case SELECTING_ROUTE:
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                break;
            case SHOW_STOPS_LIST:
                setDisplayingType(OrderScreen.SHOW_STOPS_LIST);
                setNeedToUseAnimation(true);
                break;
            // Keeps the animation flag set at the top of the method.
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                break;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                // The pager adapter is paused while requirements are shown. The pre-order case
                // resumes it.
                pagerView.pauseAdapter();
                onAttached();
                paymentTabsView.setSelectedTab(0);
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                onAttached();
                paymentTabsView.setSelectedTab(1);
                sendPaymentOptionsOpenEvent();
                return;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                pagerView.resumeAdapter();
                // pagerView is used on the line above before these null checks are reached.
                if (OrderController.getInstance().isMultiAddressEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().multiAddressPage);
                } else if (OrderController.getInstance().isPaymentEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPage);
                }
                // Page 1 is selected last, so it overrides the multi-address or payment page
                // chosen above.
                if (pagerView != null) {
                    pagerView.setSelectedPage(1);
                }
                onAttached();
                paymentTabsView.setSelectedTab(2);
                return;
            case PARTNER:
                setDisplayingType(OrderScreen.PARTNER);
                break;
            case FRAME_PARTNER:
                setDisplayingType(OrderScreen.FRAME_PARTNER);
                break;
            case BECOME_DRIVER:
                setDisplayingType(OrderScreen.BECOME_DRIVER);
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Going back from a special transport sub-screen (work type, work time or comment)
                // is not animated. Every other entry is.
                if (previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME ||
                        previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    setNeedToUseAnimation(false);
                } else {
                    setNeedToUseAnimation(true);
                }
                break;
            case ADDING_PHONE:
                setDisplayingType(OrderScreen.ADDING_PHONE);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            // Code input shows the payment options screen, as BONUS_SELECT does.
            case CODE_INPUT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                break;
            case BUS_SELECTED:
                setDisplayingType(OrderScreen.BUS_SELECTED);
                break;
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case OFFER:
                setDisplayingType(OrderScreen.OFFER);
                break;
            // Unmapped steps return without a refresh, so the screen stays as it was.
            default:
                return;
        }
        onAttached();
    }

    /**
     * Unsubscribes and releases the child views, then disposes this view's own subscriptions last.
     */
    public void releaseViews() {
        if (bottomView != null) {
            bottomView.ensureSubscriptions();
        }
        if (pagerView != null) {
            pagerView.release();
        }
        if (crewTypesView != null) {
            crewTypesView.clearDisposables();
        }
        disposables.clear();
    }

    public void showPreScreen() {
        if (listener != null) {
            listener.onLoadingChanged(false);
            listener.onCrewTypesUpdated(false);
        }
        // The pre-screen is entered by moving the drag animator. onPreScreenShown runs when that
        // transition ends.
        dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN).startTransition(this::onPreScreenShown);
    }

    public void refreshCrewsView() {
        if (crewTypesView != null) {
            crewTypesView.refreshCrews();
        }
    }

    @Override
    public void setAutoDepartureEnabled(final boolean enabled) {
        // The flag is stored in isFirstLaunch.
        isFirstLaunch = enabled;
    }

    public void startCrewTracking() {
        if (crewTypesView != null) {
            crewTypesView.startTracking();
        }
    }

    public void stopRouteTracking() {
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
        // Clearing the adapter also turns off loading of route transport.
        setNeedToLoadRouteTransport(false);
    }

    public void resetBottomPanel() {
        // bottomView has no null check here, unlike the other helpers.
        bottomView.updateFooterState();
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    public boolean isIdleWithGps() {
        // Returns true only when the controller feature is on and nothing is selected.
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.NOTHING_SELECTED;
    }

    public boolean isPreScreenWithGps() {
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.PRE_SCREEN;
    }

    /**
     * Returns true for the suggestion screens and the selection screens reached from them.
     */
    public boolean isInSuggestionState() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_CREW_TYPE ||
                displayingType == OrderScreen.SELECTING_ROUTE ||
                displayingType == OrderScreen.SHOW_STOPS_LIST ||
                displayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS;
    }

    public boolean isSelectingAddress() {
        // Also returns true whenever the panel has been dragged to the bottom position, whatever
        // the screen.
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }

    public void resetPagerView() {
        if (pagerView != null) {
            pagerView.hideAdapter();
        }
    }

    public boolean isSelectingAddressState() {
        // Same as isSelectingAddress, but ignores the drag position.
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    public void removeCrewInfoView(final View view) {
        // Despite its name, this sets the view as the header in the state controller.
        stateController.setHeaderView(view);
    }

    // Switches the menu into the bus selection layout
    public void showBusSelectedState() {
        // The container is shown before the crew types view is placed in it, and that view is only
        // added when crew types are enabled and it is not already there.
        if (crewTypesContainer.getVisibility() != VISIBLE) {
            crewTypesContainer.setVisibility(VISIBLE);
        }
        if (stateController.isCrewTypesEnabled() && !isShownInContainer(R.id.crew_types_view_container, crewTypesView)) {
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        // The main container is emptied and set to wrap content, so its height follows whatever is
        // added next.
        mainContainer.removeAllViews();
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        int margin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        // The bottom area shrinks to one normal margin, and the bottom menu is kept INVISIBLE
        // rather than GONE.
        ViewAnimationUtils.setViewHeight(bottomContainer, margin);
        ViewAnimationUtils.setViewHeight(bottomView, margin);
        bottomView.setVisibility(INVISIBLE);
        bottomView.getAdditionalGroup().setVisibility(GONE);
        bottomView.getAdditionalGroup().setAlpha(1f);
        bottomView.setExpanded(false);
        // The group is measured while GONE, then pinned to that height so it can be animated
        // later.
        int groupHeight = ViewAnimationUtils.measureHeight(bottomView.getAdditionalGroup());
        ViewAnimationUtils.setViewHeight(bottomView.getAdditionalGroup(), groupHeight);
        if (stateController.isCrewTypesEnabled()) {
            crewTypesView.animate().alpha(1f).setDuration(150L).start();
            // Uses whichever is larger, the measured height or the original height, so a pass that
            // measures short does not shrink the crew types view.
            int height = Math.max(ViewAnimationUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
            ViewAnimationUtils.setViewHeight(crewTypesView, height);
        }
        OrderScreen screen = OrderScreen.BUS_SELECTED;
        // The state controller is set to BUS_SELECTED before the local displayingType changes at
        // the next steps.
        stateController.applyDisplayingType(screen);
        hiddenContainer.setAlpha(0f);
        crewTypesView.refreshCrewTypes();
        // onBusSelectionShown runs 250 ms later, after the 150 ms fade-in above has ended.
        crewTypesView.postDelayed(this::onBusSelectionShown, 250L);
        dragAnimator.moveToPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        bottomView.onAttached();
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
        addressesView.setAlpha(1f);
        bottomView.setAlpha(1f);
        crewTypesView.setAlpha(1f);
        bottomView.getBottomSeparator().setAlpha(1f);
        setMainContainerDraggingState(true);
        if (listener != null) {
            listener.onEditFinished();
        }
        // Clears the transient selection flags so later touches and layouts treat the panel as
        // settled.
        isCrewSelecting = false;
        downAllowed = false;
        isFirstLayout = false;
    }

    /**
     * Handles a back press. Address entry falls back to its suggestion screen. Otherwise each
     * child view in turn gets the press, and the first one that consumes it wins, so the order of
     * checks sets the priority. Returns false if nothing handled it.
     */
    public boolean tryCloseTopPanel() {
        if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
            updateExpandedState();
            if (listener != null) {
                listener.onCostRecalculated();
            }
            return true;
        } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
            updateExpandedState();
            if (listener != null) {
                listener.onCostRecalculated();
            }
            return true;
        } else if (superGroupView != null && superGroupView.handleBackPress()) {
            return true;
        } else if (crewGroupDetailView != null && crewGroupDetailView.handleBackPress()) {
            return true;
        } else if (jaldaToRequestView != null && jaldaToRequestView.handleBackPress()) {
            return true;
        } else if (jaldaToMenuView != null && jaldaToMenuView.handleBackPress()) {
            return true;
        } else if (transportTypeView != null && transportTypeView.handleBackPress()) {
            return true;
        } else if (extraInfoView != null && extraInfoView.handleBackPress()) {
            return true;
        } else if (workTypesView != null && workTypesView.handleBackPress()) {
            return true;
        } else if (pagerView != null && pagerView.handleBackPress()) {
            return true;
        } else if (requirementView != null && requirementView.handleBackPress()) {
            return true;
        } else if (trackListView != null && trackListView.handleBackPress()) {
            AnalyticsTracker.getInstance().logSettingsEvent();
            return true;
        } else if (partnerWebView != null && partnerWebView.handleBackPress()) {
            return true;
        } else if (commentView != null && commentView.handleBackPress()
                && JaldaToRepository.getInstance().isUseDestinations()
                && OrderController.getInstance().isCommentEnabled()) {
            return true;
        } else if (requirementsListView != null && requirementsListView.handleBackPress()) {
            return true;
        } else if (crewTypeDetailsView != null && crewTypeDetailsView.handleBackPress()) {
            return true;
        } else if (referralCodeView != null && referralCodeView.handleBackPress()) {
            return true;
        } else if (bonusView != null && bonusView.handleBackPress()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.handleBackPress()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (addressDetailsView != null && addressDetailsView.handleBackPress()) {
            return true;
        } else if (stopsMenuView != null && stopsMenuView.isAttachedToWindow() && stopsMenuView.handleBackPress()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            onAttached();
            return true;
        } else if (stopDetailView != null && stopDetailView.isAttachedToWindow() && stopDetailView.handleBackPress()) {
            // The selected stop is cleared and the previous screen restored, so leaving stop
            // details returns to whatever screen opened it.
            RouteRepository.getInstance().setSelectedStop(null);
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            onAttached();
            return true;
        } else if (paymentAmountView != null && paymentAmountView.isAttachedToWindow() && paymentAmountView.handleBackPress()) {
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            onAttached();
            return true;
        } else if (auctionAmountView != null && auctionAmountView.isAttachedToWindow() && auctionAmountView.handleBackPress()) {
            // In multi-address mode, closing the auction goes to the idle screen. Otherwise it
            // goes back to the previous screen.
            setDisplayingType(OrderController.getInstance().isMultiAddressEnabled() ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
            onAttached();
            return true;
        } else if (combinedOrderView != null && combinedOrderView.isAttachedToWindow() && combinedOrderView.handleBackPress()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            onAttached();
            return true;
        }
        return false;
    }

    public boolean isNotPreScreenOrAddress() {
        return !isPreScreenWithGps() && !isSelectingAddressState();
    }

    public boolean isDragAtTop() {
        return dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.TOP_POSITION;
    }

    @Override
    public void onAddressQueryChanged(AddressFocus addressFocus, String query) {
        if (listener != null) {
            listener.onAddressSelected(addressFocus, query);
        }
    }

    @Override
    public void onCloseRequested() {
        updateCrewTypeDisplay();
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onClose3() {
        updateCrewTypeDisplay();
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onClose() {
        updateCrewTypeDisplay();
        // Unlike onCloseRequested, this animates and also clears any crew chosen on the uncreated
        // order.
        setNeedToUseAnimation(true);
        onAttached();
        if (OrderController.getInstance().getUncreatedOrder() != null) {
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onCleared() {
        if (listener != null) {
            listener.onSheetExpanded();
        }
    }

    @Override
    public void onGroupSelected() {
        if (listener != null) {
            listener.onSheetCollapsed();
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (partnerWebView != null && type != null && type.isPartnerType()) {
            partnerWebView.setCrewType(type);
            if (addressesView != null) {
                addressesView.refreshDeparture();
            }
        }
        // With no crew type or a bus type, the bottom menu is collapsed and its expanded height is
        // added to the main container. Otherwise it is restored and that height is taken back. The
        // height checks keep each change from being applied twice: for example, with an expanded
        // height of 120, the main container grows by 120 on collapse and shrinks by 120 on
        // restore.
        if (type == null || type.isBusType()) {
            if (bottomView.getHeight() > 0) {
                int offset = stateController.getExpandedHeight();
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                ViewAnimationUtils.hideHeight(bottomView);
                ViewAnimationUtils.setViewHeight(mainContainer, mainContainer.getMeasuredHeight() + offset);
                bottomView.getBottomSeparator().setAlpha(0f);
                bottomView.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            if (bottomView.getHeight() == 0) {
                int offset = stateController.getExpandedHeight();
                bottomView.setVisibility(VISIBLE);
                bottomView.getBottomSeparator().setAlpha(1f);
                bottomView.getBottomSeparator().setVisibility(VISIBLE);
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                ViewAnimationUtils.setWrapContentHeight(bottomView);
                ViewAnimationUtils.setViewHeight(mainContainer, mainContainer.getMeasuredHeight() - offset);
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }
    }

    @Override
    public void onIntermediateAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onCouponApplied();
        }
        // Setting the combo view to STOP and the bottom menu to editing all addresses happens
        // after the refresh, so these settings are not overwritten by it.
        bottomView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomView.onAttached();
    }

    @Override
    public void onRequestClose() {
        if (bottomView != null) {
            bottomView.onAttached();
        }
        if (paymentTabsView != null) {
            paymentTabsView.updateTabs();
        }
        if (listener != null) {
            listener.onDialogClosed();
        }
    }

    @Override
    public boolean isJaldaToSelectable() {
        // -1 means there is no error. Any other value is a message resource, which is shown and
        // blocks the selection.
        int messageRes = jaldaToRequestView.getErrorMessageRes();
        if (messageRes != -1) {
            showUnableToCancelDialog(messageRes);
        }
        return messageRes == -1;
    }

    public void resetPagerContent() {
        pagerView.showAdapter();
    }

    @Override
    public void openAuctionBid() {
        // A changed auction value is sent on before the screen returns to the idle state.
        if (auctionAmountView != null && auctionAmountView.hasValueChanged()) {
            onValueChanged(auctionAmountView.getValue());
        }
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        onAttached();
    }

    @Override
    public void closeCurrentScreen() {
        if (addressDetailsView != null) {
            // Toggles the details view between collapsed and expanded.
            if (addressDetailsView.isExpanded()) {
                addressDetailsView.collapse();
            } else {
                addressDetailsView.expand();
            }
        }
    }

    @Override
    public void onActionRequested() {
        // The request is forwarded only when isActionAllowed permits it.
        if (listener != null && isActionAllowed()) {
            listener.onActionRequested();
        }
    }

    @Override
    public void onResumed() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        onAttached();
    }

    @Override
    public void onCrewSelected(final CrewInfo crewInfo) {
        if (crewInfo != null && listener != null) {
            // A new guid is generated and custom validation set before the crew is stored. A null
            // crew or a missing listener does nothing. This assumes an uncreated order exists,
            // since it is not null-checked.
            OrderController.getInstance().generateGuid();
            OrderController.getInstance().setCustomValidate(true);
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(crewInfo);
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
            listener.onCrewChosen();
        }
    }

    @Override
    public void openMyOrders() {
        CrewTypeManager crewManager = CrewTypeManager.getInstance();
        // The combined info screen opens only when a crew type is both set and marked as selected.
        if (crewManager.getSelectedCrewType() != null && crewManager.isCrewTypeSelected()) {
            setNeedToUseAnimation(true);
            OrderScreen screen = OrderScreen.COMBINED_INFO;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onAttached();
        }
    }

    @Override
    public void openOrderConfirmation() {
        updateCrewTypeDisplay();
        setNeedToUseAnimation(true);
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    public void updatePresenter() {
        if (addressesView != null)
            addressesView.updatePresenter();
    }

    @Override
    public void onConfirm() {
        if (isCommentShown) {
            View nextView = getViewToShow();
            // On a real order screen, this branch only fades views back to full opacity, or for
            // INVOICE_AMOUNT steps back to payment options. isCommentShown stays true here; only
            // the NOTHING_SELECTED / PRE_SCREEN branch below clears it.
            if (displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.PRE_SCREEN) {
                if (displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE) {
                    applyDefaultBackground();
                    // The default background is shown for 500 ms while the 150 ms fades run, and
                    // then becomes transparent again. The Handler is bound to the looper of the
                    // thread that calls it.
                    new Handler().postDelayed(this::applyTransparentBackground, 500);
                    crewGroupDetailView.animate().alpha(1f).setDuration(150L).start();
                    bottomView.animate().alpha(1f).setDuration(150L).start();
                    mainContainer.animate().alpha(1f).setDuration(150L).start();
                    View data = mainContainer.getChildAt(0);
                    // Only the first child of each container is faded in. Any other children keep
                    // whatever alpha they already had.
                    if (data != null && data.getAlpha() < 1f) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                } else if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                    setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                    showMainView(nextView);
                    hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                    View uncreatedOrder = mainContainer.getChildAt(0);
                    if (uncreatedOrder != null && uncreatedOrder.getAlpha() < 1f) {
                        uncreatedOrder.animate().alpha(1f).setDuration(150L).start();
                    }
                    // The additional group under the bottom menu is shown again only while the
                    // order session is OK. Its height is reset to wrap content first, so an
                    // earlier collapse does not leave it at zero height.
                    if (OrderController.getInstance().isSessionOk()) {
                        ViewAnimationUtils.setWrapContentHeight(bottomView.getAdditionalGroup());
                        bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                        bottomView.getAdditionalGroup().animate().alpha(1f).setDuration(150L).start();
                    }
                    if (bottomView.getAlpha() < 1f) {
                        bottomView.animate().alpha(1f).setDuration(150L).start();
                    }
                } else {
                    hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                    View data = mainContainer.getChildAt(0);
                    if (data != null && data.getAlpha() < 1f) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                    if (bottomView.getAlpha() < 1f) {
                        bottomView.animate().alpha(1f).setDuration(150L).start();
                    }
                    View queue = crewTypesContainer.getChildAt(0);
                    if (displayingType == OrderScreen.SELECTING_CREW && queue != null && queue.getVisibility() == VISIBLE && queue.getAlpha() < 1f) {
                        queue.animate().alpha(1f).setDuration(150L).start();
                    }
                }
            } else {
                // Leaving the NOTHING_SELECTED / PRE_SCREEN state. Container heights are reset to
                // wrap content before the next view is shown so they can resize to it.
                isCommentShown = false;
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                // The main view is swapped in only when the menu is not already at the top. At the
                // top, the current first child is just faded back in.
                if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                    showMainView(nextView);
                } else {
                    View data = mainContainer.getChildAt(0);
                    if (data != null) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                }
                // Track lists get a different target height for the main container than other
                // views.
                setMainContainerTargetHeight(nextView instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomView.getAdditionalGroup().setVisibility(GONE);
                // A combo address view clears the bottom container and shows no tabs. Every other
                // view shows the edit-all-addresses tabs with a separator and turns off dragging.
                if (nextView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                    bottomView.setSeparatorVisible(true);
                    setMainContainerDraggingState(false);
                }
                bottomView.onAttached();
                crewTypesView.setAlpha(1f);
                bottomView.setAlpha(1f);
                hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                if (listener != null)
                    listener.onInvoiceCollapsed();
                selectDepartureOrArrival();
                // The drag position is forced to TOP after the views are rebuilt, and the state
                // controller is then synced to the current screen.
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
                stateController.setState(displayingType);
                setNeedToUseAnimation(true);
                isCrewSelecting = false;
                downAllowed = false;
            }
        }
        isFirstLayout = false;
    }

    @Override
    public void onPreScreenTemplateSelected(AddressBeforeCreating addressBeforeCreating, boolean hasPerformedActions) {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && addressBeforeCreating != null) {
            // The template replaces the destination only when both an uncreated order and a
            // template exist. The analytics event is still logged when they do not.
            uncreatedOrder.setDestinationAddress(addressBeforeCreating);
        }
        if (hasPerformedActions)
            AnalyticsTracker.getInstance().logConnectionEvent();
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_pre_screen_template_click", bundle);
        // The crews screen is shown only after the drag animation to MAIN_SCREEN finishes. The
        // hidden container is hidden right away.
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(this::showCrewsScreen);
        hiddenContainer.setVisibility(GONE);
    }

    public void measureContainersOnLayout() {
        // Each listener removes itself on the first global layout, so it measures only once per
        // call. Calling this method again adds a new set of listeners.
        crewTypesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener was added to crewTypesContainer but is removed from getTopPanel's
                // observer. A view's observer is normally shared across its window, so the same
                // observer is affected.
                getTopPanel(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // UNSPECIFIED spec gives the natural content height, not the currently laid-out
                // height. updateBottomPadding runs after each of the three measurements.
                getTopPanel(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setBottomTabIndex(MainMenuView.this, getTopPanel(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getMainContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getMainContainer(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setSavedMenuHeight(MainMenuView.this, getMainContainer(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
        bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getBottomViewContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getBottomViewContainer(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setCrewTabIndex(MainMenuView.this, getBottomViewContainer(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
    }

    public void resetPhoneView() {
        if (phoneToDialView != null) {
            phoneToDialView.updateFields();
        }
    }

    @Override
    public void onPaused() {
        if (listener != null) {
            listener.onCancelRequested();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEventWithBundle("on_family_open", bundle);
        }
    }

    @Override
    public void onAddressClick() {
        onSelectionCleared();
    }

    @Override
    public void cancelJaldaToRequest() {
        if (listener != null) {
            listener.onDetailsOpened();
        }
    }

    public void updateExpandedState() {
        PropertyAnimator.EndListener actionAfterAnimation;
        MenuDragAnimator animator;
        // Expanding hides the address content and the bottom menu (alpha 0) before the EXPANDED
        // transition; showAllAddressEditing runs once the transition ends.
        if (isExpanded) {
            hiddenContainer.setVisibility(VISIBLE);
            View addressFragmentContainer = mainContainer.getChildAt(0);
            if (addressFragmentContainer != null) {
                addressFragmentContainer.setAlpha(0f);
            }
            bottomView.setAlpha(0f);
            animator = dragAnimator.setState(BaseDragAnimator.State.EXPANDED);
            actionAfterAnimation = this::showAllAddressEditing;
        } else {
            hiddenContainer.setVisibility(GONE);
            // When collapsing, the screen shows all addresses with animation if the order has
            // stops, and with no stops it shows NOTHING_SELECTED without animation.
            if (OrderController.getInstance().hasStops()) {
                setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                setNeedToUseAnimation(true);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                setNeedToUseAnimation(false);
            }

            ViewAnimationUtils.setWrapContentHeight(mainContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);

            onAttached();

            // The additional group is sized again only when payment is enabled and the session is
            // OK, which matches the check in onConfirm.
            if (OrderController.getInstance().isPaymentEnabled() && OrderController.getInstance().isSessionOk()) {
                ViewAnimationUtils.setWrapContentHeight(bottomView.getAdditionalGroup());
            }

            animator = dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            actionAfterAnimation = this::restoreMainPosition;
        }
        animator.startTransition(actionAfterAnimation);
    }

    @Override
    public void onRetry() {
        isCommentShown = true;
        applyWhiteBackground();
        // The departure display is forced at every drag position except TOP.
        if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onStateChanged2() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();

        if (listener != null) {
            listener.onTrackingRefreshed();
        }
    }

    @Override
    public boolean canCreateOrder() {
        // Only the invoice screen blocks order creation: it needs an amount above zero. Every
        // other screen allows it.
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            return paymentAmountView.hasPositiveValue();
        }
        return true;
    }

    // A null index is ignored. Any index other than departure or arrival is treated as an
    // intermediate stop, and its value is stored through setLFlag before the stop is selected.
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (addressIndex != null) {
            if (addressIndex == AddressIndex.DEPARTURE) {
                onSelectionCleared();
            } else if (addressIndex == AddressIndex.ARRIVAL) {
                onAddressPlaceholderSelected();
            } else {
                OrderController.getInstance().setLFlag(addressIndex.getValue());
                onIntermediateAddressSelected();
            }
        }
    }

    @Override
    public void onBonusChanged() {
        bottomView.refreshFooterText();
    }

    @Override
    public void onClosed() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        onAttached();
    }

    @Override
    public void refreshAddressPanel() {
        if (paymentTabsView != null) {
            paymentTabsView.onAttached();
        }
    }

    @Override
    public void onPaymentTypeTabClick() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            // Pressing the payment tab a second time, while already on that screen, goes back to
            // NOTHING_SELECTED. This works only when multi-address is enabled and a pager exists.
            if (pagerView != null && displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else if (pagerView != null ) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                onAttached();
            }
        }
    }

    public void refreshAllViews() {
        if (crewGroupDetailView != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE && displayingType != OrderScreen.SHOW_STOPS_LIST &&
                !JaldaToRepository.getInstance().isUseDestinations()) {
            crewGroupDetailView.refreshViews();
            crewGroupDetailView.onAttached();
        }
        if (crewTypesView != null) {
            crewTypesView.onAttached();
        }
        if (bottomView != null) {
            bottomView.updateAuctionPrice();
        }
        if (crewTypesView != null) {
            crewTypesView.reloadCrewTypes();
        }
        if (superGroupView != null && OrderController.getInstance().isMultiAddressEnabled()) {
            superGroupView.onAttached();
        }
    }

    @Override
    public void onSelected() {
        // The invoice screen opens only if the listener exists and reports valid input; otherwise
        // the click does nothing.
        if (listener != null && listener.isInputValid()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            onAttached();
        }
    }

    @Override
    public void onAmountReset() {
        // Without multi-address there is no in-menu screen to return to, so a back press is sent
        // to the activity, provided the context is an AppCompatActivity.
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            onAttached();
        } else {
            Context context = getContext();
            if (context instanceof AppCompatActivity)
                ((AppCompatActivity) context).onBackPressed();
        }
    }

    public void clearPagerSelection() {
        if (pagerView != null) {
            pagerView.stopPages();
        }
    }

    public void onCrewTypeSelected2(CrewType type) {
        // crewTypesView is dereferenced here before the null check below, so it must already
        // exist when this method is called.
        crewTypesView.setNeedToUpdateList(true);
        // Leaving the bus screen first resets to NOTHING_SELECTED and refreshes the list, and only
        // then applies the crew type. On other screens a null type is ignored.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            crewTypesView.onAttached();
            crewTypesView.setCrewType(type);
            onAttached();
        } else if (crewTypesView != null && type != null) {
            crewTypesView.setCrewType(type);
        }
    }

    @Override
    public void onBonusConfirmed() {
        // Confirming a bonus returns to the screen it was opened from: the main screen, or payment
        // options.
        selectDisplayingType(bonusOpenedFromMainScreen ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void openAvailableTransport() {
        if (transportTypeView != null) {
            transportTypeView.commitSelection();
        }
    }

    @Override
    public void onCommentFinished() {
        openOrderComment();
    }

    public void clearInvoiceAmount() {
        if (paymentAmountView != null)
            paymentAmountView.clearAmount();
    }

    @Override
    public void onCityInfoReceived(CityInfo cityInfo) {
    }

    public void resetAllViews() {
        // The reset runs only while a VTM group is selected.
        if (GarlaVexManager.getInstance().findSelectedVtm() != null) {
            OrderController orderManager = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            setWorkModeFromSettings();
            if (pagerView != null) {
                pagerView.markPagerForRebuild();
                pagerView.onAttached();
            }
            if (crewTypesView != null) {
                crewTypesView.onAttached();
                crewTypesView.setTag(null);
            }
            if (crewGroupDetailView != null) {
                crewGroupDetailView.refreshViews();
                crewGroupDetailView.onAttached();
            }
            if (bottomView != null) {
                ViewAnimationUtils.setWrapContentHeight(bottomView);
                bottomView.setTag(null);
            }
            if (bottomContainer != null) {
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            }
            if (orderManager.isPaymentEnabled()) {
                // With payment enabled, the additional group is shown and the separator hidden
                // only in the new layout. Without payment, the separator is always shown.
                if (stateController.isNewLayoutEnabled()) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                    bottomView.getBottomSeparator().setVisibility(GONE);
                }
            } else {
                bottomView.getBottomSeparator().setVisibility(VISIBLE);
            }
            if (superGroupView != null && orderManager.isMultiAddressEnabled()) {
                superGroupView.setSuperGroup(null);
            }
            if (comboAddressesView != null)
                comboAddressesView.refreshSavedAddresses(false);
            if (mainContainer != null) {
                mainContainer.setTag(null);
            }
            if (auctionAmountView != null) {
                auctionAmountView.clearAmount();
            }
            if (combinedOrderView != null) {
                combinedOrderView.updateOrderButtonText();
            }
            // The crew types view is recreated only when the container is empty. If crew types are
            // not available, the container is emptied, so a later reset builds the view again.
            if (crewTypeManager.canShowCrewTypes(orderManager.isMultiAddressEnabled()) || crewTypeManager.hasCrewTypesForCity()) {
                if (crewTypesContainer.getChildCount() == 0) {
                    ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                    crewTypesContainer = findViewById(R.id.crew_types_view_container);
                    crewTypesView = new MenuSelectCrewTypeView(getContext());
                    crewTypesView.setListener(this);
                    crewTypesView.onAttached();
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                crewTypesContainer.removeAllViews();
            }
            // When the feature flag is on, the reset starts on the pre-screen; otherwise on
            // NOTHING_SELECTED.
            if (OrderController.getInstance().isFeatureOn()) {
                setDisplayingType(OrderScreen.PRE_SCREEN);
                ViewAnimationUtils.setWrapContentHeight(mainContainer);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            // Measurement listeners are registered before updateView, so they catch the layout
            // that updateView triggers.
            measureCrewTypesOnLayout();
            measureBottomOnLayout();
            setNeedToUseAnimation(false);
            resetHeightOverrides();
            measureContainersOnLayout();
            onAttached();
        }
    }

    // A null screen is ignored, so neither the current nor the previous screen changes. Otherwise
    // the old value is saved into previousDisplayingType before it is overwritten; onOrderReady
    // depends on that value.
    public void setDisplayingType(OrderScreen displayingType) {
        if (displayingType != null) {
            previousDisplayingType = this.displayingType;
            this.displayingType = displayingType;

            // Only the two address-picking screens change which field SavedAddressesProvider
            // fills. Every other screen leaves the last focus in place.
            if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.ARRIVAL);
            } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(displayingType);
            setTabsAndButtonDisplayingType(displayingType);
            if (hiddenContainer != null) {
                // The hidden container's click listener is rebuilt on each change so that it
                // matches the new screen. It is built from this.displayingType, which by now holds
                // the new value.
                hiddenContainer.setOnClickListener(createClickListener(this.displayingType));
            }
            // The outer listener hears about every accepted screen change, including ones that
            // come from its own callbacks.
            if (listener != null) {
                listener.onStateChangeRequested(displayingType);
            }
        }
    }

    @Override
    public void onAddressPlaceholderSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        if (listener != null) {
            listener.onPreOrderRequested();
        }
    }

    @Override
    public void onMapOpened() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onOrderReady() {
        if (listener != null) {
            // Tabs are attached again only when the previous screen was not one of the crew,
            // route, bus or stop-list screens.
            if (previousDisplayingType != OrderScreen.BUS_SELECTED &&
                    previousDisplayingType != OrderScreen.SELECTING_CREW_TYPE &&
                    previousDisplayingType != OrderScreen.SELECTING_ROUTE &&
                    previousDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                listener.onTabsAttached(bottomView);
            }
        }
    }

    public void updateCommentView() {
        commentView.clearComment();
    }

    public void onCrewSelectionRequested() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        onAttached();
    }

    public void onNothingSelected() {
        selectDisplayingType(OrderStep.NOTHING_SELECTED);
    }

    public void onPhoneCancelled() {
        OrderController.getInstance().setPhoneToDial(null);
        OrderController.getInstance().setPassengerName(null);
        selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onReloaded() {
        if (pagerView != null) {
            pagerView.markPagerForRebuild();
            pagerView.onAttached();
            // After the rebuild the pager always opens on the payment page.
            pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
        }
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            updateCrewTypesHeight();
            if (paymentTabsView != null) {
                paymentTabsView.onAttached();
            }
        }
        if (listener != null) {
            listener.onMenuClosed2();
        }
    }

    public void refreshPager2() {
        pagerView.startPages();
    }

    public void refreshCommentView() {
        commentView.onAttached();
    }

    @Override
    public void onDone2() {
        String phoneToDial = phoneToDialView.getPhoneNumber();
        // An empty number clears the phone to dial. An invalid number shows an error dialog and
        // stays on this screen: retry refreshes the comment view, and cancel runs
        // onPhoneCancelled. A valid number is stored, and the flow moves on to requirements.
        if (TextUtils.isEmpty(phoneToDial)) {
            OrderController.getInstance().setPhoneToDial(null);
        } else if (AuthProvider.getInstance().isValidPhone(phoneToDial)) {
            OrderController.getInstance().setPhoneToDial(phoneToDial);
        } else {
            // The dialog is shown only from an AppCompatActivity context. Elsewhere an invalid
            // number is silently rejected, without moving on.
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                new MessageDialog.DialogBuilder(activity)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setButton1(R.string.phone_to_dial_dialog_error_positive_btn, this::refreshCommentView)
                        .setButton4(R.string.app_cancel, this::onPhoneCancelled)
                        .setCancelable(false)
                        .show(MessageDialog.DialogBuilder.generateUniqueTag());
            }
            return;
        }
        selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onRequirementsTabClick() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            // This follows the same toggle rule as the payment tab: a second press returns to
            // NOTHING_SELECTED.
            if (pagerView != null && displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPageIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else if (pagerView != null) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                onAttached();
            }
        }
    }

    // A value of -1 marks each cached index or offset as unset, which forces the containers to be
    // measured again on the next layout.
    public void resetHeightOverrides() {
        lastStateIndex = -1;
        crewTabIndex = -1;
        bottomOffset = -1;
        measureContainersOnLayout();
    }

    // Partner mode doubles the main container height, from 60 dp to 120 dp.
    private int getMainContainerHeight(){
        return DisplayUtils.dpToPxInt(OrderController.getInstance().isPartnerMode() ? 120 : 60);
    }

    // The expanded menu fills the screen below the status bar and the small header. For example,
    // 2000 px of screen minus a 60 px status bar and a 140 px header gives 1800 px.
    private int getMenuExpandedHeight() {

        int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
        int headerHeight = (int) getContext().getResources().getDimension(R.dimen.header_view_height_small);
        return DisplayUtils.getScreenHeight() - statusBarHeight - headerHeight;

    }

    public double getComputedBonusMaxValue() {
        return bonusView != null ? bonusView.getComputedBonusMaxValue() : 0;
    }

    public double getInvoiceRequestValue() {
        return paymentAmountView != null ? paymentAmountView.getValue() : 0;
    }

    public void setBonusCurrent(double current) {
        if (bonusView != null) {
            bonusView.setBonusCurrent(current);
        }
    }

    @Override
    public void onDismiss() {

        if (isCommentShown) {

            isCommentShown = false;

            ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomView);

            boolean isPaymentEnabled = OrderController.getInstance().isPaymentEnabled();
            boolean isMultiAddressMode = OrderController.getInstance().isMultiAddressEnabled();
            boolean isCrewReselectionNeeded = CrewTypeManager.getInstance().isReselectionNeeded();

            // Finish-view events are switched off around the commit so that closing the editor
            // here does not fire a second finish notification through the address view; they are
            // switched back on right after.
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitAddressText();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            // Back handling runs with finish events suppressed for the same reason, so only this
            // method reports the end of editing.
            if (addressDetailsView != null) {
                addressDetailsView.setCanSendFinishViewEvent(false);
                addressDetailsView.handleBackPressed();
                addressDetailsView.setCanSendFinishViewEvent(true);
            }

            // A route with no destination is dropped so that the main screen does not keep a track
            // to an empty address.
            if (OrderController.getInstance().isDestinationEmpty()) {
                OrderController.getInstance().clearTrack();
            }

            if (bottomView != null) {
                bottomView.setTabBackground(false);
                if (isPaymentEnabled) {
                    bottomView.setSeparatorVisible(false);
                }
            }

            ViewAnimationUtils.setWrapContentHeight(mainContainer);
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomContainer);

            crewTypesView.adjustRootHeight();
            // The 250 ms delay lets the height changes above take effect in layout before the drag
            // animator is refreshed with the new sizes.
            crewTypesView.postDelayed(this::refreshDragAnimator, 250);

            hiddenContainer.removeAllViews();
            hiddenContainer.setVisibility(GONE);
            tabLayout.setVisibility(GONE);

            // When a crew type must be chosen again, the menu stays in the reduced crew layout and
            // returns early, skipping the tab reset, state change and listener callbacks below.
            if (isCrewReselectionNeeded) {
                showBusSelectedLayout();
                hideAnchorView();

                // The main container shrinks to one corner radius high, leaving only the rounded
                // top edge above the bottom panel.
                int contentPadding = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);

                ViewAnimationUtils.setViewHeight(mainContainer, contentPadding);
                attachToContainer(R.id.bottom_view_container, bottomView);
                // The attach is guarded so the crew types view is not attached a second time to a
                // container that already holds it.
                if (!isAttachedToContainer(R.id.crew_types_view_container, crewTypesView)) {
                    attachToContainer(R.id.crew_types_view_container, crewTypesView);
                }

                return;
            }

            resetTabsDisplayingType();
            hideAllAddressesPanel();

            if (bottomContainer.getVisibility() != VISIBLE) {
                bottomContainer.setVisibility(VISIBLE);
            }

            addressesView.animate().alpha(1).setDuration(150).start();
            bottomView.animate().alpha(1).setDuration(150).start();
            hiddenContainer.animate().alpha(0).setDuration(150).start();

            if (stateController.isCrewVisible()) {
                crewTypesView.animate().alpha(1).setDuration(150).start();
                int crewListHeight = Math.max(ViewAnimationUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                ViewAnimationUtils.setViewHeight(crewTypesView, crewListHeight);
            }

            if (isPaymentEnabled && OrderController.getInstance().isSessionOk()) {
                // The payment group is made visible again only when returning from one of these
                // editing screens; from other screens its visibility is left as it was and only
                // its alpha and height are restored.
                if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.EDITING_ALL_ADDRESS
                    || previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    || previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS
                    || previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    || previousDisplayingType == OrderScreen.BONUS_SELECT
                    || previousDisplayingType == OrderScreen.CODE_INPUT
                    || previousDisplayingType == OrderScreen.ADDING_ENTRANCE
                    || previousDisplayingType == OrderScreen.ADDING_COMMENT
                    || previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }

                bottomView.getAdditionalGroup().animate().alpha(1).setDuration(150).start();

                // The payment group was collapsed while editing, so its height is measured again
                // and set explicitly before the separator tag is cleared.
                int paymentHeight = ViewAnimationUtils.measureHeight(bottomView.getAdditionalGroup());
                ViewAnimationUtils.setViewHeight(bottomView.getAdditionalGroup(), paymentHeight);
                bottomView.getBottomSeparator().setTag(null);

                bottomView.setSeparatorVisible(false);
            }

            if (isMultiAddressMode) {
                // In multi-address mode these screens leave the bottom separator hidden, so it is
                // restored to full alpha and a height of one corner radius.
                if (previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME
                    || previousDisplayingType == OrderScreen.COMBINED_INFO
                    || previousDisplayingType == OrderScreen.BONUS_SELECT
                    || previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                    bottomView.getBottomSeparator().setAlpha(1);
                    bottomView.getBottomSeparator().setVisibility(VISIBLE);

                    int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);

                    ViewAnimationUtils.setViewHeight(bottomView.getBottomSeparator(), cornerRadius);

                    // Leaving the invoice amount screen also frees the pre-order view from its
                    // fixed height.
                    if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimationUtils.setWrapContentHeight(paymentTabsView);
                    }
                }
            }

            if (stateController.isCrewVisible() && !isAttachedToContainer(R.id.crew_types_view_container, crewTypesView)) {
                attachToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // Without visible crew types in multi-address mode the crew container is emptied so
            // that no stale list stays attached.
            if (!stateController.isCrewVisible() && isMultiAddressMode) {
                crewTypesContainer.removeAllViews();
            }


            if (!isAttachedToContainer(R.id.bottom_view_container, bottomView)) {
                attachToContainer(R.id.bottom_view_container, bottomView);
            }

            mainContainer.setVisibility(VISIBLE);
            crewTypesView.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);

            bottomView.requestLayoutUpdate();
            bottomView.onAttached();

            // The position type was set to MAIN_POSITION just above, so this branch runs on every
            // dismiss that reaches this point.
            if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION) {
                showMainView(addressesView);
            }

            setMainContainerDraggingState(true);
            // The state is restored to the screen that was showing before editing, after all
            // containers are attached and visible again.
            stateController.setState(displayingType);

            if (listener != null) {
                listener.onEditFinished();
                listener.onInvoiceCollapsed();
                listener.onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            // Crew selection and downward dragging are both reset so the next gesture starts from
            // the main screen.
            isCrewSelecting = false;
            downAllowed = false;

            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);

            // Height overrides are reset inside the branch and again below, so a dismiss with no
            // comment open still clears the cached indices and corner radius.
            resetHeightOverrides();
        }

        // This runs on every dismiss, whether or not a comment was shown.
        resetHeightOverrides();
        updateCornerRadiusHeight();
        isFirstLayout = false;
    }

    public void setSwitchClicked(boolean isAnimating) {
        this.isAnimating = isAnimating;
    }

    @Override
    public void onGroupTypeChanged() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null) {
                pagerView.markPagerForRebuild();
            }

            if (paymentTabsView != null) {
                paymentTabsView.onAttached();
            }
        }
    }

    // The current screen is saved before collapsing so that the expand path can restore it later.
    public void collapse() {
        // Running animations are cancelled first so that a previous collapse or expand end action
        // cannot fire after the new state starts.
        previousState = displayingType;

        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).withEndAction(this::onCollapseFinished);
    }

    public void expand() {
        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).withEndAction(this::restoreDisplayingType);
    }

    @Override
    public void openPartnerSite() {
        if (partnerWebView != null) {
            partnerWebView.openPartnerSite();
        }
    }

    @Override
    public void openCrewSelection() {
        if (listener != null) {
            listener.onListRefreshed();
        }
    }

    @Override
    public void refreshTabs() {
        if (paymentTabsView != null) {
            paymentTabsView.onAttached();
        }

        if (bottomView != null) {
            bottomView.onAttached();
        }
    }

    // Pager page to open for the current payment flow.
    private int getPaymentPagerIndex() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                return pagerView.getPagerAdapter().combinedInfoPage;
            }
            if (!RequirementsRepository.getInstance().hasRequirements() && !OrderController.getInstance().isNotEmpty()
                    && !OrderController.getInstance().isPhoneAllowed()) {
                return pagerView.getPagerAdapter().paymentOptionsPage;
            }
            return pagerView.getPagerAdapter().combinedInfoPage;
        }
        return pagerView.getPagerAdapter().combinedInfoPage;
    }

    // The event reports "true" only when the selected crew type has a non-empty requirements list;
    // a null or empty list reports "false".
    private Bundle getRequirementsEventBundle() {

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<?> requirements = RequirementsRepository.getInstance().getRequirementsFor(crewType, true, true);

        Bundle eventBundle = new Bundle();
        eventBundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");

        return eventBundle;
    }

    // The crew list height is added only while the list is expanded. For example, a 60 dp main
    // container with a 300 px crew list and a 150 px bottom panel gives about 60 dp + 450 px.
    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        return (stateController.isCrewListExpanded()
                ? mainContainerHeight + ViewAnimationUtils.measureHeight(crewTypesView)
                : mainContainerHeight) + ViewAnimationUtils.measureHeight(bottomView);
    }

    // Asking for the invoice screen also switches the pager to the combined info page as a side
    // effect; otherwise the track list is shown when there are stops, and the address view when
    // there are none.
    private View getViewToShow() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().combinedInfoPage);
            return pagerView;
        }
        if (hasStops()) {
            return trackListView;
        }
        return comboAddressesView;
    }

    private void setMainContainerTargetHeight(boolean isStopsMode) {
        int height = calculateMenuHeight(isStopsMode);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        layoutParams.height = height;
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.requestLayout();
    }

    // Only attached views count, so detached panels add 0 to the total; this uses the last
    // measured sizes, unlike getMenuHeight, which measures again.
    public int getChildViewsHeight() {
        int measuredHeight;
        if (addressesView != null && addressesView.isAttachedToWindow()) {
            measuredHeight = addressesView.getMeasuredHeight();
        } else {
            measuredHeight = 0;
        }
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            measuredHeight += bottomView.getMeasuredHeight();
        }
        if (crewTypesView != null && crewTypesView.isAttachedToWindow()) {
            measuredHeight += crewTypesView.getMeasuredHeight();
        }
        return mainContainer != null && mainContainer.isAttachedToWindow()
                ? measuredHeight + mainContainer.getMeasuredHeight()
                : measuredHeight;
    }

    public int getCrewTypeViewHeight() {
        return crewTypesView != null ? crewTypesView.getViewOriginalHeight() : 0;
    }

    // Each view is measured again whether or not it is attached, so the total can include panels
    // that are not on screen.
    public int getMenuHeight() {
        int menuHeight;
        if (addressesView != null) {
            menuHeight = ViewAnimationUtils.measureHeight(addressesView);
        } else {
            menuHeight = 0;
        }
        if (bottomView != null) {
            menuHeight += ViewAnimationUtils.measureHeight(bottomView);
        }
        if (crewTypesView != null) {
            menuHeight += ViewAnimationUtils.measureHeight(crewTypesView);
        }
        return mainContainer != null ? menuHeight + ViewAnimationUtils.measureHeight(mainContainer) : menuHeight;
    }

    public View getMenuTabsAndButtonView() {
        return bottomView;
    }

    public CrewType getSingleHiddenCrewType() {
        return stateController.getSingleHiddenCrewType();
    }

    public MainMenuView2 getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(isEnabled);
        }
    }

    public void setIndeterminateCostState(boolean isIndeterminate) {
        crewTypesView.setIndeterminateCostState(isIndeterminate);
    }

    /**
     * The user gave up the failed cost request: the crew types stop waiting for a cost.
     */
    public void setOrderCostCanceled(boolean canceled) {
        if (canceled) {
            setIndeterminateCostState(false);
        }
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragged) {
        mainContainer.setInterceptable(isDragged);
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean isAllowed) {
        allowSelection = isAllowed;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void setNeedToUpdateList(boolean needToUpdate) {
        if (crewTypesView != null) {
            crewTypesView.setNeedToUpdateList(needToUpdate);
        }
    }

    public void setOpenedFromMainScreenButton(boolean openedFromMainScreenButton) {
        this.openedFromMainScreenButton = openedFromMainScreenButton;
    }

    @Override
    public void setPagerState(boolean isScrollable) {
        pagerView.setScrollable(isScrollable);
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    // Refreshes the menu views whenever the session, crew types or customization data change.
    private static class MainMenuDataLoader {

        final io.reactivex.disposables.CompositeDisposable disposables;

        public MainMenuDataLoader(io.reactivex.disposables.CompositeDisposable compositeDisposable) {
            disposables = compositeDisposable;
        }

        static void subscribeRequirements(MainMenuDataLoader loader, MainMenuPagerView pagerView) {
            loader.loadRequirements(pagerView);
        }

        static void subscribeCrewTypes(MainMenuDataLoader loader, MainMenuPagerView pagerView) {
            loader.loadCrewTypes(pagerView);
        }

        static void subscribeCustomization(MainMenuDataLoader loader, MainMenuPagerView pagerView) {
            loader.loadCustomization(pagerView);
        }

        static void subscribeAll(MainMenuDataLoader loader, MainMenuPagerView pagerView, MainMenuView2 bottomView, MenuSelectCrewTypeView paymentTabsView, PaymentTabsView preOrderView) {
            loader.loadAll(pagerView, bottomView, paymentTabsView, preOrderView);
        }

        private void loadRequirements(MainMenuPagerView pagerView) {

            // Only emissions whose value is true pass the filter, so a false status leaves the
            // pager unchanged.
            io.reactivex.disposables.Disposable disposable = SessionDataLoader.getInstance().getRequestStatusSubject()
                    .filter(MainMenuDataLoader::toBoolean)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnRequirements(pagerView, event),
                            error -> logRequirementsError(error)
                    );

            disposables.add(disposable);
        }

        private void loadCrewTypes(MainMenuPagerView pagerView) {

            io.reactivex.disposables.Disposable disposable = SessionDataLoader.getInstance().getCrewTypesSubject()
                    .filter(MainMenuDataLoader::isValid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnCrewTypes(pagerView, event),
                            error -> logCrewTypesError(error)
                    );

            disposables.add(disposable);
        }

        private void loadCustomization(MainMenuPagerView pagerView) {

            // Only customization whose cached data is still valid refreshes the pager.
            io.reactivex.disposables.Disposable disposable = CustomizationManager.getInstance().observeCustomization()
                    .filter(CacheableData::isCachedDataValid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnCustomization(pagerView, event),
                            error -> logCustomizationError(error)
                    );

            disposables.add(disposable);
        }

        private void loadAll(MainMenuPagerView pagerView, MainMenuView2 bottomView, MenuSelectCrewTypeView paymentTabsView, PaymentTabsView preOrderView) {

            // The client info request refreshes all four views once it completes; a failure is
            // only logged, and the views stay as they were.
            io.reactivex.disposables.Disposable disposable = ClientInfoRepository.getInstance().refreshClientInfo()
                    .ignoreElement()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> refreshAllViews(pagerView, bottomView, paymentTabsView, preOrderView),
                            error -> logError(error)
                    );

            disposables.add(disposable);
        }

        /**
         * A null Boolean would throw during unboxing here.
         */
        private static boolean toBoolean(Boolean needUpdate) {

            return needUpdate;

        }

        private static void refreshPagerOnRequirements(MainMenuPagerView pagerView, Boolean needUpdate) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logRequirementsError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static boolean isValid(Boolean needUpdate) {

            return needUpdate;

        }

        private static void refreshPagerOnCrewTypes(MainMenuPagerView pagerView, Boolean needUpdate) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logCrewTypesError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshPagerOnCustomization(MainMenuPagerView pagerView, Customization result) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logCustomizationError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshAllViews(MainMenuPagerView pagerView, MainMenuView2 bottomView, MenuSelectCrewTypeView paymentTabsView, PaymentTabsView preOrderView) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

            if (bottomView != null) {
                bottomView.onAttached();
            }

            if (paymentTabsView != null) {
                paymentTabsView.onAttached();
            }

            if (preOrderView != null) {
                preOrderView.onAttached();
            }

        }

        private static void logError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }
    }

    public interface MainMenuListener {
        void onDialogClosed();

        void onBonusChanged();

        void onMenuHeightChanged(int height);

        void onCancelRequested();

        void onInvoiceCollapsed();

        void onOrderCompleted();

        void onScreenChanged(OrderScreen screen);

        void onRouteSelected();

        void onCommentOpened();

        void onEditFinished();

        void onPaymentSelected();

        void onPreOrderOpened();

        void onRequirementsOpened();

        void onTabsChanged(MainMenuView2 tabsAndButtonView);

        void onStopsOpened();

        void onListRefreshed();

        void onCodeInputOpened();

        void onMenuCollapsed();

        void onMenuExpanded();

        void onPhoneInputOpened();

        void onEntranceOpened();

        void onCrewTypeSelected();

        void onPhoneEntered(String phoneNumber);

        void onAddressSelected(AddressFocus addressFocus, String searchHint);

        void onBonusModeChanged(boolean enabled);

        void onFilterApplied(MapScreenContext screenContext);

        void onOrderRequested();

        void onTrackOpened();

        void onPaymentOptionsOpened();

        void onPartnerSiteOpened();

        void onTabsAndButtonViewReady(MainMenuView2 tabsAndButtonView);

        void onRouteCleared();

        void onFooterStateChanged(boolean enabled);

        void onBackToMain();

        boolean isOrderInProgress();

        void animateToDetails(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                              View bottomView, int startHeight, int endHeight, PropertyAnimator.AnimationCallback callback);

        void onInvoiceAmountChanged(double amount);

        void onInvoiceOpened();

        void onComboAddressesOpened();

        void animateToMain(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                           View bottomView, int targetHeight, PropertyAnimator.AnimationCallback callback);

        void onCrewTypesUpdated(boolean enabled);

        void onSettingsOpened();

        void onMenuShown();

        void onMenuHidden();

        void onCrewSwitchModeChanged(CrewTypesSwitch.Selection mode);
    }

    private class MainMenuStateController {

        private void showAllAddressesEditor() {
            MainMenuView.prepareForMainView(MainMenuView.this);
            MainMenuView.resetPanels(MainMenuView.this);
            attachContainers(MainMenuView.this);

            // The editor is shown only when the main view is not already in its container, so a
            // repeated call does nothing.
            if (!isAttachedToContainer(R.id.main_view_container, MainMenuView.getMainView(MainMenuView.this))) {
                if (isAnimationEnabled()) {
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.getBottomViewContainer(MainMenuView.this));

                    Queue showQueue = MainMenuView.getSettings(MainMenuView.this)
                            .createShowQueue(OrderScreen.EDITING_ALL_ADDRESS,
                                    () -> onEditorShowStarted(),
                                    () -> onEditorShown(),
                                    () -> onEditorShowCancelled());
                    Queue hideQueue;
                    // If the top container is hidden it is shown, and the hide side expands;
                    // otherwise an empty queue is run alongside the show queue.
                    if (MainMenuView.getTopViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        MainMenuView.showTopContainer(MainMenuView.this);
                        hideQueue = MainMenuView.getSettings(MainMenuView.this).createExpandQueue(true, null);
                    } else {
                        hideQueue = MainMenuView.getSettings(MainMenuView.this).createEmptyQueue();
                    }

                    MainMenuView.getStateHolder(MainMenuView.this).runQueues(showQueue, hideQueue,
                            MenuTransitionState.snapshot(MainMenuView.getTabsPanelState(MainMenuView.this)));
                } else {
                    if (MainMenuView.getBottomViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        MainMenuView.getBottomViewContainer(MainMenuView.this).setVisibility(View.VISIBLE);
                    }

                    View hiddenView = MainMenuView.getMainContainer(MainMenuView.this).getChildAt(0);

                    if (hiddenView != null) {
                        hiddenView.setAlpha(0);
                    }

                    MainMenuView.getBottomMenuView(MainMenuView.this).setAlpha(0);

                    MainMenuView.getDragAnimator(MainMenuView.this).animateFadeIn(
                            MainMenuView.getBottomMenuView(MainMenuView.this), hiddenView, () -> removeHiddenView());
                    AnalyticsTracker.getInstance().logTariffEvent();
                }
            }
        }
    

        /**
         * Empties the bottom and crew-types containers, then resets the payment tabs and bottom
         * container to wrap-content height so leftover fixed heights from earlier animations do
         * not clip the main screen.
         */
        private void showMainScreenViews() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getPaymentTabsView(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            // Alpha is forced back to 1 as well as visibility, because a view faded out by a hide
            // queue keeps alpha 0 and would stay invisible even when set VISIBLE.
            getBottomMenuView(MainMenuView.this).setAlpha(1.0F);
            getOrderView(MainMenuView.this).setAlpha(1.0F);
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderView(MainMenuView.this).setVisibility(View.VISIBLE);
        }

        /**
         * The separator fades in only when payment is enabled; the bottom menu is refreshed either
         * way.
         */
        private void onBottomCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            updateBottomMenu(MainMenuView.this);
        }

        /**
         * If the bottom menu is not attached yet, it is added hidden (alpha 0, GONE) so the
         * following show queue can fade it in rather than it popping up at once.
         */
        private void onBottomExpandedFromCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).setAlpha(0.0F);
                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
            }
            updateBottomMenu(MainMenuView.this);
        }

        /**
         * Leaves only the bottom menu with its separator and hides its additional group, then
         * empties the crew-types and main containers so the stops list is the only content.
         */
        private void showStopsPanel() {
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        /**
         * Resets the top panel and bottom container to wrap-content and keeps the bottom menu
         * visible with only its separator showing.
         */
        private void showCrewTypesPanel() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            // Reports scrolling as stopped, so no drag or scroll state from the previous screen
            // stays applied to this panel.
            onScrollStateChanged(false, false);

            // The detail pager is refreshed only when crew groups exist and the pager has been
            // created; otherwise it is skipped.
            if (CrewTypeManager.getInstance().hasCrewGroups() && getCrewGroupDetailPager(MainMenuView.this) != null) {
                getCrewGroupDetailPager(MainMenuView.this).refreshViews();
                getCrewGroupDetailPager(MainMenuView.this).refreshLayout();
            }

            // A stops list left open from the previous screen is closed here, so it does not stay
            // over the crew types.
            if (getPreviousScreen(MainMenuView.this) == OrderScreen.SHOW_STOPS_LIST) {
                closeStopsList(MainMenuView.this);
            }

            // The bottom panel is shrunk to the corner-radius height, leaving just the rounded
            // edge visible below the crew types.
            int radius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimationUtils.setViewHeight(getBottomPanel(MainMenuView.this), radius);
        }

        /**
         * Adds the bottom menu only if it is missing, so calling this twice does not attach it
         * again.
         */
        private void attachBottomContainer() {
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }
        }

        /**
         * The indicator is shown only while the driver is not active; otherwise its visibility is
         * left unchanged.
         */
        private void showIndicatorIfNotLoading() {
            if (!getSettings(MainMenuView.this).isDriverActive()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * Turns off dragging first, then puts the track list in the main container and the bottom
         * menu in the bottom container, then marks the menu as not expanded.
         */
        private void resetMainContainers() {
            setMainContainerDraggingState(false);

            showInContainer(R.id.main_view_container, getTrackListView(MainMenuView.this));
            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));

            setMenuExpanded(MainMenuView.this, false);
        }

        /**
         * Runs only when the drag animator is not already at the bottom position, so repeated
         * calls do not start the collapse again.
         */
        private void collapseToBottomPosition() {
            if (getDragAnimator(MainMenuView.this).getPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                resetAnimations(MainMenuView.this);
                resetBottomState(MainMenuView.this);
                hideKeyboard(MainMenuView.this);

                // The collapse animation runs only if the combo addresses view is not yet in the
                // main container; its end action moves it there.
                if (!isViewInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this))) {
                    getDragAnimator(MainMenuView.this).animateState(BaseDragAnimator.State.COLLAPSE).withEndAction(() -> moveMainToBottom());
                }
            }
        }

        /**
         * Order matters: the addresses view is attached and made non-focusable before the position
         * is set to bottom, and only then is the listener told, so listeners see the final layout.
         */
        private void moveMainToBottom() {
            showInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this));
            getComboAddressesView(MainMenuView.this).setFocusable(false);
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
            onMovedToBottom(MainMenuView.this);
            // The listener is optional; with none set, the move still finishes but no callbacks
            // are made.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onMenuCollapsed();
                getListener(MainMenuView.this).onAddressesMovedToBottom();
            }
        }

        /**
         * The drag position is set to main before any transition starts, so callbacks from the
         * queues already see the expanded position.
         */
        private void expandToMainPosition() {
            resetAnimations(MainMenuView.this);
            resetBottomState(MainMenuView.this);
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);

            if (!isViewInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this))) {
                // With animation, the hide queue clears the crew and bottom containers and then
                // shows the additional panel; without it, the addresses view is attached at once.
                if (getNeedToUseAnimation()) {
                    Queue queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewAndBottomContainers(), () -> showAdditionalPanel());

                    Queue fadeQueue;
                    // Coming from the main screen, the screen change is prepared and a fresh show
                    // queue is built; from any other screen the existing show queue is reused.
                    if (getPreviousScreen(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                        prepareScreenChange(MainMenuView.this);
                        fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(true, null);
                    } else {
                        fadeQueue = getSettings(MainMenuView.this).getShowQueue();
                    }

                    getStateHolder(MainMenuView.this).run(queue, fadeQueue, ScreenTransitions.arrivalTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this));
                }
            }
        }

        private void hideCrewAndBottomContainers() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * The stops list is closed first, so it cannot stay over the crew type selection.
         */
        private void showCrewTypeSelection() {
            closeStopsList(MainMenuView.this);

            final OrderController orderController = OrderController.getInstance();
            final CrewTypeManager crewManager = CrewTypeManager.getInstance();

            // When the crew detail view is already shown, only the indicator and scroll state are
            // updated, and only if a group is selected.
            if (!isViewInContainer(R.id.main_view_container, getCrewGroupDetailViewOf(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    prepareScreenChange(MainMenuView.this);
                    // prepareScreenChange runs before the queues are built, and the indicator is
                    // updated only at the end of the show queue.
                    Queue queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.SELECTING_CREW_TYPE, () -> hideBottomContainer(), () -> showCrewTypesScreen());
                    Queue fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(true, () -> updateIndicator());

                    getStateHolder(MainMenuView.this).run(queue, fadeQueue, ScreenTransitions.crewTypeTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailViewOf(MainMenuView.this));
                    // With multi-address ordering and no group selected yet, the indicator is
                    // hidden; in every other case it is shown.
                    if (orderController.isMultiAddressEnabled() && !crewManager.isGroupSelected()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (crewManager.isGroupSelected()) {
                    MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
                    MainMenuView.this.onScrollStateChanged(false, false);
                }
            }
        }

        /**
         * Alpha is set as well as visibility, because the container may still be at alpha 0 after
         * a fade out.
         */
        private void showAdditionalPanel() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.VISIBLE);
            getTopViewContainer(MainMenuView.this).setAlpha(1.0F);
        }

        /**
         * Returns to the main screen: animations are stopped, the keyboard is hidden, dragging is
         * enabled, the selected crew group is cleared and touch is turned off before the layout is
         * rebuilt.
         */
        private void applyTrackedState() {
            resetAnimations(MainMenuView.this);
            hideKeyboard(MainMenuView.this);
            setMainContainerDraggingState(true);

            getCrewTypesView(MainMenuView.this).setNeedToFilterBuses(false);
            getBottomMenuView(MainMenuView.this).requestLayoutUpdate();
            getBottomMenuView(MainMenuView.this).setTabBackground(false);
            CrewTypeManager.getInstance().setSelectedGroup(null);

            setTouchActive(MainMenuView.this, false);

            // The address-selector branch runs only when that view is not already in the main
            // container; otherwise only the bottom menu's separator and additional group are
            // adjusted.
            if (!isViewInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    Queue fadeQueue;
                    AnimationQueueRunner queueRunner;
                    PropertyAnimator.EndListener runnerListener;

                    // In destination mode, the crew types view is measured and hidden before it is
                    // attached, so the show queue can reveal it from a known height.
                    if (JaldaToRepository.getInstance().isUseDestinations()) {

                        getCrewTypesView(MainMenuView.this).adjustRootHeight();
                        getCrewTypesView(MainMenuView.this).setVisibility(View.GONE);

                        if (getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                            showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                        }

                        queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> showMainScreen(), () -> hideCrewInfo());
                        fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> resetCrewSelection());
                        queueRunner = getStateHolder(MainMenuView.this);
                        runnerListener = ScreenTransitions.mainTransition(getTabsPanelState(MainMenuView.this));

                        queueRunner.run(queue, fadeQueue, runnerListener);

                    } else {
                        // Without payment and without multi-address ordering, no transition is
                        // started in this branch.
                        if (!OrderController.getInstance().isPaymentEnabled()) {

                            if (OrderController.getInstance().isMultiAddressEnabled()) {

                                // From these screens the bottom menu is not in its container, so
                                // it is added hidden and faded in by the show queue.
                                if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.FRAME_PARTNER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.OFFER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.COMBINED_INFO
                                        || (getPreviousScreen(MainMenuView.this) == OrderScreen.PARTNER && !getSettings(MainMenuView.this).isPartnerEmbedded())) {
                                    getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
                                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                                }

                                // A separator that is not visible is first collapsed to zero
                                // height and then made visible, so it can grow in during the
                                // transition instead of appearing at once.
                                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                                    ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator());
                                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                                }

                                fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> finishAddressesFade());
                                queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> prepareAddressesTransition(), () -> runAddressesTransition(), () -> completeAddressesTransition());
                                queueRunner = getStateHolder(MainMenuView.this);
                                runnerListener = CrewPanelState.mainTransition(getCrewPanelState(MainMenuView.this));

                                queueRunner.run(queue, fadeQueue, runnerListener);
                            }
                        } else {
                            // Coming from the bus screen, the bottom menu is held at a fixed
                            // padding height instead of wrap-content.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.BUS_SELECTED) {
                                ViewAnimationUtils.setWrapContentHeight(getBottomMenuView(MainMenuView.this));
                            } else {
                                ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this), (int) getContext().getResources().getDimension(R.dimen.add_arrival_address_padding_start));
                            }

                            // Except when returning from entrance editing, the separator is hidden
                            // when additional options exist, because the additional group takes
                            // its place.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.ADDING_ENTRANCE) {
                                if (getSettings(MainMenuView.this).hasAdditionalOptions()) {
                                    getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                                }
                            }

                            if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.OFFER
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                            } else if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                            }

                            // The crew types view is measured and hidden before it is attached,
                            // and attached only if missing, so it is not added twice.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.BUS_SELECTED && getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                                getCrewTypesView(MainMenuView.this).adjustRootHeight();
                                getCrewTypesView(MainMenuView.this).setVisibility(View.GONE);

                                if (getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                                    if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this)))
                                        showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                                }
                            }

                            // Returning from full address editing, the current screen is set back
                            // to that editing screen before the hide queue is built.
                            if (getPreviousScreen(MainMenuView.this) == OrderScreen.EDITING_ALL_ADDRESS) {
                                getSettings(MainMenuView.this).setCurrentScreen(OrderScreen.EDITING_ALL_ADDRESS);
                            }

                            queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> prepareMainScreen(), () -> showMainScreenPanels());
                            fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> finishMainScreenFade());
                            queueRunner = getStateHolder(MainMenuView.this);
                            runnerListener = ScreenTransitions.mainTransition(getTabsPanelState(MainMenuView.this));

                            queueRunner.run(queue, fadeQueue, runnerListener);
                        }
                    }
                } else {
                    // Without animation, the views are attached directly, their measured heights
                    // are stored as view tags, and the screen is marked as nothing selected.
                    getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
                    if (OrderController.getInstance().isMultiAddressEnabled()) {
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    }

                    getCrewTypesView(MainMenuView.this).adjustRootHeight();
                    showInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this));
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));

                    if (OrderController.getInstance().isPaymentEnabled()) {
                        if (getSettings(MainMenuView.this).hasAdditionalOptions()) {
                            getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                        }
                    }

                    // The measured heights are stored as tags on the views, to be read back by
                    // later height animations.
                    setViewTagOf(MainMenuView.this, ViewAnimationUtils.measureHeight(getBottomMenuView(MainMenuView.this)), getBottomMenuView(MainMenuView.this));
                    setViewTagOf(MainMenuView.this, ViewAnimationUtils.measureHeight(getCrewTypesView(MainMenuView.this)), getCrewTypesView(MainMenuView.this));
                    getSettings(MainMenuView.this).setCurrentScreen(OrderScreen.NOTHING_SELECTED);
                }
                getComboAddressesView(MainMenuView.this).setReturnToTrack(false);
            } else {

                getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
                if (JaldaToRepository.getInstance().isUseDestinations()) {
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);

                    int radius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator(), radius);
                    getBottomMenuView(MainMenuView.this).refreshLayout();
                } else {
                    // The additional group is shown and the separator hidden only when payment and
                    // additional options are both on and the group is not already visible.
                    if (OrderController.getInstance().isPaymentEnabled()
                            && getSettings(MainMenuView.this).hasAdditionalOptions()
                            && getBottomMenuView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                        getBottomMenuView(MainMenuView.this).refreshLayout();

                        if (getBottomMenuView(MainMenuView.this).getAdditionalGroup().getAlpha() != 1.0F) {
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0F);
                        }
                    }
                }
            }

            // Whichever branch ran, the bottom menu must end up attached to the bottom container.
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }

            // The crew types switch follows destination mode: SPECIAL when destinations are used,
            // AUTO otherwise; the listener is optional in both cases.
            if (JaldaToRepository.getInstance().isUseDestinations()) {

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypesSwitchChanged(CrewTypesSwitch.Selection.SPECIAL);
                }

                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                    getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
                }

                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getAlpha() != 1.0F) {
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                }

                // In destination mode, route loading and user touch are both turned off once the
                // switch has been reported.
                setRouteLoading(MainMenuView.this, false);
                setUserTouchActive(MainMenuView.this, false);
            } else {
                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypesSwitchChanged(CrewTypesSwitch.Selection.AUTO);
                }

                if (getSettings(MainMenuView.this).hasAdditionalOptions() && OrderController.getInstance().isPaymentEnabled()) {
                    if (getBottomMenuView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                    }
                }
            }

            // With multi-address ordering, the separator is always left visible at the end,
            // overriding the additional-options branches above.
            if (OrderController.getInstance().isMultiAddressEnabled()) {
                getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Same steps as onBottomExpandedFromCollapsed: a missing bottom menu is attached at alpha
         * 0 and GONE so the next queue can fade it in.
         */
        private void hideBottomContainer() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).setAlpha(0.0F);
                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
            }
            updateBottomMenu(MainMenuView.this);
        }
    

        private void selectPage(OrderScreen orderScreen, int bottomMenuScreen) {
            prepareTransition(MainMenuView.this);
            // The bottom panel is left as it is when crew types are already on screen, so moving
            // between pages from that screen does not collapse the panel; every other screen
            // starts the page transition from a reset bottom panel.
            if (getDisplayingType(MainMenuView.this) != OrderScreen.SELECTING_CREW_TYPE) {
                resetBottomPanel(MainMenuView.this);
            }

            // If the pager is already attached to the main container, only its page changes and
            // the method returns early, so no animation queue is built and the dragging state
            // further down is left untouched.
            if (isViewInContainer(R.id.main_view_container, getPagerView(MainMenuView.this))) {
                if (getPagerView(MainMenuView.this) != null) {
                    getPagerView(MainMenuView.this).setSelectedPage(bottomMenuScreen);
                }

                return;
            }

            // With animations enabled, two queues are built, one for the outgoing views and one
            // for the selected page, and both are handed to the state holder together with a
            // transition.
            if (getNeedToUseAnimation()) {
                Queue bottom;
                // When the top container is not visible, the main controls fade out and the state
                // is set to NOTHING_SELECTED before the page animation starts; otherwise an empty
                // queue is used so nothing fades.
                if (getTopViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                    hideMainControls(MainMenuView.this);

                    bottom = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    getSettings(MainMenuView.this).setState(OrderScreen.NOTHING_SELECTED);
                } else {
                    bottom = getSettings(MainMenuView.this).createQueue();
                }

                Queue selectedPage;
                // Payment takes precedence over multi-address: when both are enabled, only the
                // payment screen callbacks and the tabs panel transition are used.
                if (OrderController.getInstance().isPaymentEnabled()) {
                    selectedPage = getSettings(MainMenuView.this).createStateAnimations(
                            orderScreen,
                            this::startPaymentScreen,
                            this::finishPaymentScreen
                    );

                    // The holder is marked ready before start so the two queues run at once
                    // instead of waiting.
                    getStateHolder(MainMenuView.this).setReady(true);
                    getStateHolder(MainMenuView.this).start(
                            selectedPage,
                            bottom,
                            ScreenTransitions.selectedPageTransition(getTabsPanelState(MainMenuView.this), orderScreen, bottomMenuScreen)
                    );
                } else if (OrderController.getInstance().isMultiAddressEnabled()) {
                    // This branch uses the crew panel state for its transition, while the payment
                    // branch uses the tabs panel state.
                    selectedPage = getSettings(MainMenuView.this).createStateAnimations(
                            orderScreen,
                            this::startAddressesScreen,
                            this::finishAddressesScreen
                    );

                    getStateHolder(MainMenuView.this).setReady(true);
                    getStateHolder(MainMenuView.this).start(
                            selectedPage,
                            bottom,
                            CrewPanelState.selectedPageTransition(getCrewPanelState(MainMenuView.this), orderScreen, bottomMenuScreen)
                    );
                }
            } else {
                // Without animation the pager is attached directly, with no fade and no state
                // holder involved.
                showInContainer(R.id.main_view_container, getPagerView(MainMenuView.this));
            }

            // Dragging of the main container is turned off only when there are no current
            // requirements; when requirements exist, the dragging state is left as it was.
            if (!RequirementsRepository.getInstance().hasCurrentRequirements()) {
                setMainContainerDraggingState(false);
            }
        }

        /**
         * Shows the crew type screen by resetting the panel heights to wrap content and hiding the
         * additional group while keeping the bottom separator visible.
         */
        private void showCrewTypesScreen() {
            clearContainer(R.id.crew_types_view_container);
            setWrapContentHeight(getTopPanel(MainMenuView.this));
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            onPanelsStateChanged(false, false);

            // Detail pages are refreshed and moved back to the start only when crew types exist
            // and the pager has been created, so an empty or missing pager is left alone.
            if (CrewTypeManager.getInstance().hasCrewTypes() && getCrewGroupDetailPager(MainMenuView.this) != null) {
                getCrewGroupDetailPager(MainMenuView.this).refreshViews();
                getCrewGroupDetailPager(MainMenuView.this).resetPosition();
            }
        }

        /**
         * Both branches end in the same pre-screen layout. The steps after the if/else run every
         * time, so the animated path also ends with the view attached, the drag animator in
         * PRE_SCREEN at PRE_POSITION, and the containers cleared.
         */
        private void showPreScreen() {
            if (getNeedToUseAnimation()) {
                // An animation starts only if the pre-screen is not already in the main container,
                // so a repeated call does not restart the fade.
                if (!isViewInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this))) {
                    prepareTransition(MainMenuView.this);

                    hideKeyboard(MainMenuView.this);

                    // Dragging is turned on here, unlike selectPage, which may turn it off.
                    setMainContainerDraggingState(true);

                    // Bus filtering is turned off before the crew type view is shown again on this
                    // screen.
                    getCrewTypeSelectView(MainMenuView.this).setNeedToFilterBuses(false);

                    Queue view = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.PRE_SCREEN,
                            this::startPreScreen,
                            this::finishPreScreen
                    );

                    // The main fade-out runs in a queue beside the pre-screen state animation, and
                    // finishMainFade is called when the holder finishes.
                    Queue chain = getSettings(MainMenuView.this).createFadeAnimation(false, this::startMainFadeOut);
                    getStateHolder(MainMenuView.this).start(view, chain, this::finishMainFade);
                }
            } else {
                getTabLayout(MainMenuView.this).setVisibility(View.GONE);
                hideKeyboard(MainMenuView.this);
                getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

                showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));
                clearContainer(R.id.crew_types_view_container);
                clearContainer(R.id.bottom_view_container);
                getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);

                applyPreScreenTopLayout(MainMenuView.this);
                applyPreScreenBottomLayout(MainMenuView.this);
            }

            // These steps run after either branch, so the tab layout, keyboard and drag state are
            // always put into the pre-screen form.
            getTabLayout(MainMenuView.this).setVisibility(View.GONE);
            hideKeyboard(MainMenuView.this);

            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

            showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);

            applyPreScreenTopLayout(MainMenuView.this);
            applyPreScreenBottomLayout(MainMenuView.this);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);

            // The listener and bottom menu may be null, so each is checked before it is used.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onCrewTypeSwitched(CrewTypesSwitch.Selection.AUTO);
            }

            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).resetBottomLayout();
            }

            // Touch is turned off last, after the layout is in place.
            setTouchActive(MainMenuView.this, false);
        }

        /**
         * The indicator is only made visible here, never hidden; when the driver is active its
         * visibility is left unchanged.
         */
        private void updateIndicator() {
            if (!getSettings(MainMenuView.this).isDriverActive()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * The bottom panel is reset and the keyboard hidden before the early return, so they
         * happen even when the entrance view is already shown.
         */
        private void showEntrance() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            hideKeyboard(MainMenuView.this);

            if (isViewInContainer(R.id.main_view_container, getEntranceView(MainMenuView.this))) {
                return;
            }

            // Without animation nothing is attached here, so the entrance view is shown only
            // through the state holder.
            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                // While special transport is being selected, the main controls stay and an empty
                // fade queue is used; otherwise the controls are hidden and faded out first.
                if (isJaldaToSelecting()) {
                    setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                    // The separator fades in only when payment and the new layout are both
                    // enabled.
                    if (OrderController.getInstance().isPaymentEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        getBottomMenuView(MainMenuView.this).fadeInSeparator();
                    }

                    chain = getSettings(MainMenuView.this).createQueue();
                    view = getSettings(MainMenuView.this).createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            () -> hideMainViews(MainMenuView.this),
                            this::finishEntranceShow
                    );
                } else {
                    hideMainControls(MainMenuView.this);
                    setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                    if (OrderController.getInstance().isPaymentEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        getBottomMenuView(MainMenuView.this).fadeInSeparator();
                    }

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    view = getSettings(MainMenuView.this).createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            this::startEntranceHide,
                            this::showMainView
                    );
                }

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.entranceTransition(getTabsPanelState(MainMenuView.this)));
            }
        }

        private void hideCrewInfo() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        /**
         * The auction screen is always animated; no branch attaches it directly.
         */
        private void showAuction() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            hideMainControls(MainMenuView.this);

            // The layout is marked pending before the bottom container is set to wrap content, so
            // the bottom menu lays out again for the auction screen.
            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).markLayoutPending();
            }

            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            Queue chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
            Queue view = getSettings(MainMenuView.this).createStateAnimations(
                    OrderScreen.AUCTION,
                    () -> hideMainViews(MainMenuView.this),
                    this::showAuctionDetails
            );

            getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.auctionTransition(getTabsPanelState(MainMenuView.this)));
        }

        /**
         * Clears the main container, then restores the bottom panel in a way that depends on the
         * screen being left.
         */
        private void resetCrewSelection() {
            getMainContainer(MainMenuView.this).removeAllViews();
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            // From crew type, partner, become-driver, offer and frame-partner screens the bottom
            // panel is reset fully.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE
                    || getDisplayingType(MainMenuView.this) == OrderScreen.PARTNER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.OFFER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.FRAME_PARTNER) {

                resetBottomPanel(MainMenuView.this);
            } else if ((getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS
                    || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_PRE_ORDER_TIME)) {

                getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            }
        }

        /**
         * Mode and crew type are set before the early return, so the partner view is updated even
         * when it is already shown.
         */
        private void showBecomeDriver() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.BECOME_DRIVER);
            getCarMenuView(MainMenuView.this).setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                // Only from NOTHING_SELECTED or PRE_SCREEN are the main controls faded out; other
                // screens start from an empty queue.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED
                        || getDisplayingType(MainMenuView.this) == OrderScreen.PRE_SCREEN) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                // No start callback is passed, and crew types and the bottom panel are hidden when
                // the animation ends.
                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.BECOME_DRIVER,
                        null,
                        this::hideCrewTypesAndBottom
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

        /**
         * The crew type view is attached only when crew is visible; otherwise its container is
         * cleared.
         */
        private void showMainScreen() {
            if (getSettings(MainMenuView.this).isCrewVisible()) {
                getCrewTypeSelectView(MainMenuView.this).setVisibility(View.VISIBLE);
            }

            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, getOrderView(MainMenuView.this));

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
            } else {
                clearContainer(R.id.crew_types_view_container);
            }

            if (getSettings(MainMenuView.this).isAlternativeLayout()) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            // The separator height is set to the corner radius dimension, converted from float
            // pixels to int by truncation.
            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            setViewHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator(), cornerRadius);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            // The drag state is set and the separator alpha restored to fully opaque after the
            // views are attached.
            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.MAIN_SCREEN);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0f);
        }

        private void showBusSelected() {
            // The two branches call resetBottomPanel and prepareTransition in a different order;
            // with animation, the panel is reset after prepareBusMode.
            if (getNeedToUseAnimation()) {
                prepareTransition(MainMenuView.this);
                prepareBusMode(MainMenuView.this);

                resetBottomPanel(MainMenuView.this);

                Queue chain = getSettings(MainMenuView.this).createFadeAnimation(false, null);
                Queue view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.BUS_SELECTED,
                        this::showCrewTypesOnly,
                        this::hideCrewTypesOnly
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.hideAuctionTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                resetBottomPanel(MainMenuView.this);

                prepareTransition(MainMenuView.this);
                prepareBusMode(MainMenuView.this);

                clearContainer(R.id.main_view_container);
                // The normal_margin dimension is used as the height of both the bottom container
                // and the bottom menu, so both collapse to the same strip.
                int buttonHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                setViewHeight(getBottomViewContainer(MainMenuView.this), buttonHeight);
                setViewHeight(getBottomMenuView(MainMenuView.this), buttonHeight);
                setWrapContentHeight(getMainContainer(MainMenuView.this));

                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
                // The bottom menu is attached and its additional group hidden only if it is not
                // already in its container.
                if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                }

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onBonusChanged();
                }

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onFilterApplied(MapScreenContext.MAIN_SCREEN_CREWS);
                }

                // The state is set to BUS_SELECTED only after the views and listener callbacks, in
                // the branch without animation.
                setCrewTypesEnabled(true);
                getSettings(MainMenuView.this).setState(OrderScreen.BUS_SELECTED);
                getCrewTypeSelectView(MainMenuView.this).getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void finishAuction() {
            setWrapContentHeight(getTopPanel(MainMenuView.this));
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            // The crew types panel is refreshed only when BUS_SELECTED or NOTHING_SELECTED is
            // shown.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.BUS_SELECTED || getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                updateCrewTypesPanel(MainMenuView.this);
            }

            // While the auction is shown, the footer loading state follows the selection lock.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.AUCTION && getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).setFooterLoading(getSelectionLocked(MainMenuView.this));
            }
        }

        /**
         * The crew types panel is updated before the early return, so it is refreshed even when
         * the combined info view is already shown.
         */
        private void showCombinedInfo() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);
            updateCrewTypesPanel(MainMenuView.this);

            if (isViewInContainer(R.id.main_view_container, getCombinedInfoView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;

                // Only NOTHING_SELECTED fades the main controls out; any other screen starts from
                // an empty queue.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                Queue view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.COMBINED_INFO,
                        this::showCombinedStart,
                        this::showCombinedEnd
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.combinedInfoTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCombinedInfoView(MainMenuView.this));
            }
        }

        private void clearCrewViews() {
            getMainContainer(MainMenuView.this).removeAllViews();
            setWrapContentHeight(getTopPanel(MainMenuView.this));

            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            resetBottomPanel(MainMenuView.this);
        }

        private void showFramePartner() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                // The main controls fade out only from nothing selected or either address
                // selection screen.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED
                        || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.FRAME_PARTNER,
                        null,
                        this::hideCrewAndBottomPartner
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

        private void showBottomScreen() {
            // The crew type view is made visible unconditionally, but it is attached only when
            // crew is visible.
            getCrewTypeSelectView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, getOrderView(MainMenuView.this));

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
            }

            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }

            // Both panels are reported open, unlike showCrewTypesScreen, which reports both
            // closed.
            onPanelsStateChanged(true, true);
        }

        /**
         * The invoice amount screen always fades the main controls and runs through the state
         * holder.
         */
        private void showInvoiceAmount() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            Queue chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
            Queue view = getSettings(MainMenuView.this).createStateAnimations(
                    OrderScreen.INVOICE_AMOUNT,
                    () -> hideMainViews(MainMenuView.this),
                    this::showInvoiceEnd
            );

            getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.invoiceAmountTransition(getTabsPanelState(MainMenuView.this)));
        }

        private void hideSecondaryInfo() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        private void showOfferSite() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            // The crew type is cleared for the offer site, as for become-driver, but frame partner
            // keeps it.
            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.OFFER_SITE);
            getCarMenuView(MainMenuView.this).setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.OFFER,
                        null,
                        this::showOfferEnd
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

    
        private void prepareMainPanel() {
            getMainContainer(MainMenuView.this).removeAllViews();

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            }
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            // Crew panels are reset only when leaving the crew type picker, the become-driver
            // screen or the offer screen; from other screens they are left as they are.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.OFFER) {
                resetCrewPanels(MainMenuView.this);
            }
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void showPartnerTransition() {
            prepareTransition(MainMenuView.this);
            resetRouteSelection(MainMenuView.this);
            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            // Does nothing when the car menu is already in the main container, so repeated calls
            // do not restart the partner transition.
            if (!isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    // Coming from an address screen or from nothing selected, the top container
                    // must be prepared and faded in; from any other screen it is already showing,
                    // so the top queue is built with createQueue instead of a fade.
                    if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        queue = getSettings(MainMenuView.this).createQueue();
                    } else {
                        prepareTopContainer(MainMenuView.this);
                        queue = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    }
                    Queue queue1 = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.PARTNER, () -> {
                        hideBottomIfNotDetailed();
                    }, () -> {
                        showBottomSeparator();
                    });
                    // The state queue is passed first and the top container queue second; the same
                    // argument order is used by every transition in this class.
                    getStateHolder(MainMenuView.this).start(queue1, queue,
                            ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    // Without animation the car menu is swapped in directly and the bottom panel
                    // callbacks of the animated path do not run.
                    MainMenuView.this.showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
                }
            }
        }

        private void restoreMainPanel() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this));

            // The additional group can be left partly transparent by an earlier fade; alpha is
            // reset to 1 so it is fully visible on the main panel.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && getBottomMenuView(MainMenuView.this).getAdditionalGroup().getAlpha() < 1f) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1f);
            }
            // When the crew row is not shown, the top panel is emptied and collapsed to zero
            // height, not just hidden.
            if (getSettings(MainMenuView.this).isCrewVisible()) {
                if (!isViewInContainer(R.id.crew_types_view_container, getSelectCrewTypeView(MainMenuView.this))) {
                    MainMenuView.this.showInContainer(R.id.crew_types_view_container, getSelectCrewTypeView(MainMenuView.this));
                }
            } else {
                getTopPanel(MainMenuView.this).removeAllViews();
                ViewAnimationUtils.hideHeight(getTopPanel(MainMenuView.this));
            }

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.BUS_SELECTED
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                resetBusSelection(MainMenuView.this);
            }
            // The null check guards only this branch; other lines in this method call the bottom
            // menu view without it.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.AUCTION && getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).setFooterLoading(getSelectionLocked(MainMenuView.this));
            }
            getSelectCrewTypeView(MainMenuView.this).getTopDivider().setVisibility(VISIBLE);
            // onCrewTypesUpdated runs before the crew type list is flagged and rebuilt below.
            if (getListener(MainMenuView.this) != null) getListener(MainMenuView.this).onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            getSelectCrewTypeView(MainMenuView.this).setNeedToUpdateList(true);
            getSelectCrewTypeView(MainMenuView.this).updateCrewTypes();
        }

        private void transitionToBottomPanel(OrderScreen screenType, View bottomView) {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            // Only BONUS_SELECT gets the bonus view; every other screen type uses the invoice view
            // as the inner bottom panel.
            OverScrollContainer innerBottom = getDisplayType(MainMenuView.this) == OrderScreen.BONUS_SELECT
                    ? getBonusView(MainMenuView.this) : getInvoiceView(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container, innerBottom)) {
                if (getNeedToUseAnimation()) {
                    // With payment enabled the payment branch wins even when multi-address and the
                    // new layout are also on.
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            // The additional group is set to GONE before the bottom menu is
                            // attached, so it is not drawn for a frame at full height before the
                            // animation hides it.
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        Queue queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            resetAndHideAdditional();
                        }, () -> {
                            hideAdditionalGroup();
                        });
                        // prepareTopContainer does not change visibility in the shown code, so
                        // queue1 below reads the same visibility that was checked here: a fade is
                        // chosen only when the container is already visible.
                        if (getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE) {
                            prepareTopContainer(MainMenuView.this);
                        }
                        Queue queue1 = getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE
                                ? getSettings(MainMenuView.this).createQueue()
                                : getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        getStateHolder(MainMenuView.this).start(queue, queue1,
                                ScreenTransitions.viewTransition(getTabsPanelState(MainMenuView.this), bottomView));
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        if (getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE) {
                            prepareTopContainer(MainMenuView.this);
                        }
                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        Queue queue1 = getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE
                                ? getSettings(MainMenuView.this).createQueue()
                                : getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        Queue queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            updateBottomPanel(MainMenuView.this);
                        }, () -> {
                            hideSelectedCrewTypes();
                        });
                        getStateHolder(MainMenuView.this).start(queue, queue1,
                                ScreenTransitions.viewTransition(getTabsPanelState(MainMenuView.this), bottomView));
                    }
                } else {
                    showInContainer(R.id.main_view_container, bottomView);
                }
            }
        }

        private void hideTopViewContainer() {
            getTopViewContainer(MainMenuView.this).setVisibility(GONE);
        }

        private void transitionToListPanel(OrderScreen screenType, View listView) {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            // The list panel receives the requirement view before the containment check, so the
            // view is swapped even when the list panel is already on screen.
            getListPanel(MainMenuView.this).setRequirementView(listView);

            if (!isViewInContainer(R.id.main_view_container, getListPanel(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    Queue queue1;
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
                        queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            resetCrewGroup();
                        }, () -> {
                            hideAdditionalGroupPanel();
                        });
                        // The order of the branches is reversed compared with
                        // transitionToBottomPanel: here a visible top container gets a plain
                        // queue, and a hidden one is prepared and faded in.
                        if (getTopViewContainer(MainMenuView.this).getVisibility() == VISIBLE) {
                            queue1 = getSettings(MainMenuView.this).createQueue();
                        } else {
                            prepareTopContainer(MainMenuView.this);
                            queue1 = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        }
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        queue1 = getSettings(MainMenuView.this).createQueue();
                        queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            updateBottomPanel(MainMenuView.this);
                        }, () -> {
                            hideMenuView();
                        });
                    } else {
                        // Returns without starting any transition when neither payment nor
                        // multi-address with the new layout is enabled; the list panel then stays
                        // out of the main container.
                        return;
                    }
                    getStateHolder(MainMenuView.this).start(queue, queue1,
                            ScreenTransitions.listTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getListPanel(MainMenuView.this));
                }
            }
        }

        private void hideCrewTypesState() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(GONE);

            // Leaving comment, phone, code input or bonus screens with the new layout, the
            // additional group is collapsed to zero height but made visible, so a later animation
            // can grow it from zero.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.CODE_INPUT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.BONUS_SELECT)) {
                ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup());
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }

            updateBottomPanel(MainMenuView.this);

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                // Coming from combined info, the bottom menu is made fully transparent, leaving it
                // for a later fade to bring back.
                getBottomMenuView(MainMenuView.this).setAlpha(0f);
            } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup());
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }
        }

        private void showSelectingCrewTransition() {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            getSelectCrewTypeView(MainMenuView.this).setNeedToFilterBuses(true);
            // Unlike the other transitions, this one has no non-animated path; the animation
            // always runs when the crew selector is not yet shown.
            if (!isViewInContainer(R.id.main_view_container, getCrewSelectorView(MainMenuView.this))) {
                prepareTopContainer(MainMenuView.this);
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
                Queue queue = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                Queue queue1 = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SELECTING_CREW, () -> {
                    fadeOutViews();
                });
                getStateHolder(MainMenuView.this).start(queue1, queue,
                        ScreenTransitions.crewTypesTransition(getTabsPanelState(MainMenuView.this)));
            }
        }

        private void restoreAdditionalGroup() {
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE)) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                }
            }
            // The additional group gets a fixed approximate height from resources rather than wrap
            // content, giving the restore a known target height.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1f);
                ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup(),
                        (int) getContext().getResources().getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        private void showStopsListTransition() {
            prepareTransition(MainMenuView.this);
            // The bottom panel is collapsed before any queue is built, so the stops list starts
            // without it whatever the previous screen was.
            ViewAnimationUtils.hideHeight(getBottomPanel(MainMenuView.this));
            resetCrewPanels(MainMenuView.this);
            resetBusSelection(MainMenuView.this);
            // Coming from route selection the top container is already up, so it is neither
            // prepared nor faded in again; the check here and the one below must stay in step.
            Queue queue1 = getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_ROUTE
                    ? getSettings(MainMenuView.this).createQueue()
                    : getSettings(MainMenuView.this).createFadeAnimation(true, null);
            if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_ROUTE) {
                prepareTopContainer(MainMenuView.this);
            }
            Queue queue = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SHOW_STOPS_LIST, () -> {
                hideCrewGroupAndDetails();
            }, () -> {
                showMainScreenViews();
            });
            getStateHolder(MainMenuView.this).start(queue, queue1,
                    ScreenTransitions.stopsListTransition(getTabsPanelState(MainMenuView.this)));
        }

        private void resetCrewTypesOnScreen() {
            if (getSettings(MainMenuView.this).hasMultipleOptions()) {
                // Returning from comment or phone input, the crew types view keeps its place but
                // is collapsed to zero height and made visible, ready to expand.
                if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                        || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                    ViewAnimationUtils.hideHeight(getCrewTypesView(MainMenuView.this));
                    getCrewTypesView(MainMenuView.this).setVisibility(VISIBLE);
                } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                    ViewAnimationUtils.hideHeight(getBottomPanel(MainMenuView.this));
                } else if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.COMBINED_INFO) {
                    getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                }
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }

            resetCrewPanels(MainMenuView.this);

            // After the invoice amount screen both the top panel and crew types are collapsed to
            // zero height, and the crew types view is reattached only if it was removed.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimationUtils.hideHeight(getTopPanel(MainMenuView.this));
                ViewAnimationUtils.hideHeight(getCrewTypesView(MainMenuView.this));
                if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this))) {
                    showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                }
            }

            updateBottomPanel(MainMenuView.this);

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                getCrewTypesSelectionView(MainMenuView.this).setVisibility(GONE);
            }
        }

        private void showRouteTransition() {
            // The route selection is kept when returning from the stops list, so moving between
            // route and stops does not lose the chosen route.
            if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                resetRouteSelection(MainMenuView.this);
            }
            OrderController orderController = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            if (!isViewInContainer(R.id.main_view_container, getBusSelectionView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                        prepareTopContainer(MainMenuView.this);
                    }
                    Queue queue = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SELECTING_ROUTE, () -> {
                        showPartnerPanelStub();
                    }, () -> {
                        onRouteShown();
                    });
                    Queue queue1 = getPreviousDisplayType(MainMenuView.this) == OrderScreen.SHOW_STOPS_LIST
                            ? getSettings(MainMenuView.this).createQueue()
                            : getSettings(MainMenuView.this).createFadeAnimation(true, () -> {
                        showIndicatorIfNotLoading();
                    });
                    getStateHolder(MainMenuView.this).start(queue, queue1,
                            ScreenTransitions.routeTransportTransition(getTabsPanelState(MainMenuView.this)));

                } else {
                    // The non-animated path shows the crew group detail view, not the bus
                    // selection view checked above, so the containment check can keep failing on
                    // later calls.
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView(MainMenuView.this));
                    // The indicator is hidden only when multi-address is on and the crew type
                    // manager is inactive; in every other case it is shown.
                    int visibility = orderController.isMultiAddressEnabled() && !crewTypeManager.isActive() ? GONE : VISIBLE;
                    setIndicatorVisibility(visibility);
                }
            } else {
                // With the bus selection already shown, the indicator is refreshed only while the
                // crew type manager is active; otherwise it is left as it is.
                if (crewTypeManager.isActive()) {
                    MainMenuView.this.setIndicatorVisibility(VISIBLE);
                    MainMenuView.this.updateIndicator(false, false);
                }
            }
        }

        private void revealCrewTypes() {
            getCrewTypesView(MainMenuView.this).setVisibility(VISIBLE);
            getCrewTypesView(MainMenuView.this).refreshTabs();
        }

        private void restoreCrewTypesState() {
            if (getSettings(MainMenuView.this).hasMultipleOptions()) {
                // Revealing crew types is posted to the view's message queue so visibility and tab
                // refresh happen after the current layout pass and the container changes made
                // below.
                getCrewTypesView(MainMenuView.this).post(() -> revealCrewTypes());
                if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.ADDING_COMMENT
                        && getPreviousDisplayType(MainMenuView.this) != OrderScreen.ADDING_PHONE) {
                    if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                        getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                        showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                    } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                        if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this))) {
                            showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                        }
                    }
                } else {
                    // Returning from comment or phone input, only the height is restored to wrap
                    // content; the view is not moved between containers.
                    ViewAnimationUtils.setWrapContentHeight(getCrewTypesView(MainMenuView.this));
                }
            } else {
                // With a single option there is nothing to choose, so the crew types container is
                // emptied.
                clearContainer(R.id.crew_types_view_container);
            }
        }

        private void showPreScreenView() {
            resetCrewPanels(MainMenuView.this);
            getPreScreenView(MainMenuView.this).setAlpha(1f);
            getPreScreenView(MainMenuView.this).setVisibility(VISIBLE);
        }

        private void showPreScreenState() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getMainContainer(MainMenuView.this));
            getCarMenuView(MainMenuView.this).setAlpha(1f);
            // The drag animator is set to the pre-screen state before the state holder reset, so
            // the reset begins from the pre-screen position.
            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);
            getStateHolder(MainMenuView.this).reset();
        }

        private void hideTopContainer() {
            getTopViewContainer(MainMenuView.this).setVisibility(GONE);
        }

        private void refreshBottomMenu() {
            // Unlike most methods here, this one tolerates a missing bottom menu view and then
            // does nothing.
            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).resetBottomLayout();
            }
        }

        private void resetMainAndCrewViews() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showAdditionalAfterLoad() {
            // The separator and additional group are shown only when payment is enabled; the
            // bottom panel is updated in every case.
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
                if (getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                }
            }
            updateBottomPanel(MainMenuView.this);
        }
    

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
            OrderController.getInstance().clearTrack();
            if (!needToListenPassing) {
                OrderController.getInstance().resetAddresses();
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
            if (!OrderController.getInstance().isMultiAddressEnabled()) {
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
            return OrderController.getInstance()
                    .isPaymentEnabled() && OrderController.getInstance().isMapEnabled() &&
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

    // Callbacks that switch the main container between the menu screens.
    private class ScreenTransitions {

        /**
         * Each method returns a callback that runs its show step later, when the animation calls
         * it, not when the callback is built.
         */
        private AnimationCallback.Callback mainTransition() {
            return this::showAddressDetails;
        }

        private AnimationCallback.Callback combinedInfoTransition() {
            return this::showCombinedInfo;
        }

        private AnimationCallback.Callback trackListTransition() {
            return this::showTrackList;
        }

        private AnimationCallback.Callback viewTransition(View view) {
            return () -> showView(view);
        }

        private AnimationCallback.Callback ordersListTransition() {
            return this::showOrdersList;
        }

        private AnimationCallback.Callback comboAddressesTransition() {
            return this::showComboAddresses;
        }

        private AnimationCallback.Callback crewSelectTransition() {
            return this::showCrewSelector;
        }

        private AnimationCallback.Callback crewDetailTransition() {
            return this::showCrewDetails;
        }

        private AnimationCallback.Callback resetTransition() {
            return this::resetState;
        }

        /**
         * The page and index are captured when the callback is built, so the page shown is the one
         * requested at that moment.
         */
        private AnimationCallback.Callback selectedPageTransition(OrderScreen page, int pageIndex) {
            return () -> showSelectedPage(pageIndex, page);
        }

        private AnimationCallback.Callback auctionTransition() {
            return this::showAuction;
        }

        private AnimationCallback.Callback hideAuctionTransition() {
            return this::hideAuction;
        }

        private AnimationCallback.Callback invoiceAmountTransition() {
            return this::showInvoiceAmount;
        }

        private AnimationCallback.Callback routeTransportTransition() {
            return this::showRouteTransport;
        }

        private AnimationCallback.Callback stopsListTransition() {
            return this::showStopsList;
        }

        private AnimationCallback.Callback transportDetailTransition() {
            return this::showTransportDetails;
        }

        private void showAddressDetails() {
            setActiveView(R.id.main_view_container, addressDetailsView);
            // Every panel that fills the main container sets a position type and then binds
            // mainContainer to the animator; the bind must follow the position change so the new
            // position is applied to the bound view.
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            // Entrance focus is only requested when animations are enabled.
            if (animationEnabled) {
                addressDetailsView.focusEntranceDelayed();
            }
            bottomView.onAttached();
            // Returning to address details clears the flag for the crew group pager.
            v5CrewGroupShown = false;
        }

        private void showCombinedInfo() {
            setActiveView(R.id.main_view_container, combinedOrderView);
            applyTabsDisplayingType(OrderScreen.COMBINED_INFO);
            // The combined info screen is the only panel here that turns both the route loading
            // flag and user touch on; every other screen in this class clears them.
            routeLoadingVisible = true;
            userTouchActive = true;
            combinedOrderView.setActive(true);
            combinedOrderView.onScrollChanged();
        }

        private void showTrackList() {
            setActiveView(R.id.main_view_container, trackListView);
            trackListView.onAttached();
            setIndicatorVisibility(View.GONE);
            // Each opening of the track list logs a tariff analytics event.
            AnalyticsTracker.getInstance().logTariffEvent();
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            isMenuExpanded = false;
        }

        private void showView(View view) {
            setActiveView(R.id.main_view_container, view);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showOrdersList() {
            setActiveView(R.id.main_view_container, requirementView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showComboAddresses() {
            setActiveView(R.id.main_view_container, comboAddressesView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showCrewSelector() {
            setActiveView(R.id.main_view_container, crewTypeDetailsView);
            // Each opening of the crew selector logs an analytics event with an empty bundle.
            AnalyticsTracker.getInstance().logEventWithBundle("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        /**
         * The keyboard is hidden before the details panel is swapped in.
         */
        private void showCrewDetails() {
            hideKeyboard(MainMenuView.this);
            OverScrollContainer detailView = getCrewDetailView();
            setActiveView(R.id.main_view_container, detailView);
            // The detail panel is either a crew group view or a pager of crew groups; each needs
            // its own touch wiring, and any other type gets neither.
            if (detailView instanceof CrewTypeMenuView) {
                attachCrewGroupView();
            } else if (detailView instanceof CrewGroupDetailInfoPagerView) {
                attachDragInterception();
            }
            // A panel already dragged to the bottom stays there; only other positions are moved to
            // MAIN_POSITION, so opening details does not pop a collapsed sheet back up.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }

        private void refreshLayout() {
            bottomView.requestLayout();
            bottomView.invalidate();
        }

        private void resetState() {
            collapseMenus();
            hideKeyboard(MainMenuView.this);
            // Same rule as for details: a sheet collapsed to BOTTOM_POSITION keeps that position
            // when the menu is reset.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
            // The route drawer may not exist yet; when it does, the route is reset, made visible
            // and redrawn so the main screen shows a fresh route.
            if (routeDrawer != null) {
                routeDrawer.resetRoute();
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }
            routeLoadingVisible = false;
            userTouchActive = false;
            // In compact crew type mode the bottom panel and tabs are not animated back in, so
            // they keep whatever visibility they had.
            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAppearance(bottomPanel);
                ViewAnimationUtils.animateAppearance(bottomView);
            }
            resetCrewGroupView();
            // The drag state goes back to MAIN_SCREEN only after the route and panels are
            // restored, so anything reacting to the state sees the finished main screen.
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            // Posted rather than run inline so the tabs panel is measured again after the
            // appearance animations above have started and the drag state has changed.
            bottomView.post(this::refreshLayout);
            resetHeightOverrides();
            // resetCrewGroupView runs both before and after resetHeightOverrides; any change to
            // either call should keep the panel reset once height overrides have been cleared.
            resetCrewGroupView();
        }

        private void showSelectedPage(int pageIndex, OrderScreen page) {
            setActiveView(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            // Opening a pager page clears the crew types container so the crew types panel does
            // not stay beside the pager.
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.animateAppearance(topPanel);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            // Requirements and payment options pages also need their companion views; other pages
            // need nothing extra.
            if (page == OrderScreen.SELECTING_REQUIREMENTS) {
                showRequirementsViews();
            } else if (page == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                showPaymentViews();
            }
        }

        private void showAuction() {
            setActiveView(R.id.main_view_container, auctionView);
            applyTabsDisplayingType(OrderScreen.AUCTION);
            routeLoadingVisible = false;
            userTouchActive = false;
        }

        private void hideAuction() {
            // Leaving the auction hides the route; with no route drawer there is nothing to hide.
            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(false);
            }
        }

        private void showInvoiceAmount() {
            setActiveView(R.id.main_view_container, paymentAmountView);
            applyTabsDisplayingType(OrderScreen.INVOICE_AMOUNT);
            routeLoadingVisible = false;
            userTouchActive = false;
        }

        private void showRouteTransport() {
            setActiveView(R.id.main_view_container, partnerWebView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            // The route transport screen is being shown, so the pending route transport load is
            // cleared.
            setNeedToLoadRouteTransport(false);
        }

        private void showStopsList() {
            setActiveView(R.id.main_view_container, stopDetailView);
            applyTabsDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            routeLoadingVisible = false;
            userTouchActive = false;
            // Unlike the other screens, the stops list does not rebind the drag animator to
            // mainContainer; it only adjusts the position type.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
        }

        private void showTransportDetails() {
            hideKeyboard(MainMenuView.this);
            setActiveView(R.id.main_view_container, transportDetailView);
            attachDragInterception();
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }
    }

    // Callbacks that move between the main panel and a selected pager page.
    private class CrewPanelState {

        private AnimationCallback.Callback mainTransition() {
            return this::showMainPanel;
        }

        private AnimationCallback.Callback selectedPageTransition(OrderScreen type, int stateIndex) {
            return () -> showSelectedPanel(stateIndex, type);
        }

        /**
         * Restores the main screen: addresses in the main container and, when the config enables
         * it, the crew types panel in its own container.
         */
        private void showMainPanel() {
            collapseMenus();
            hideKeyboard(MainMenuView.this);

            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);

            setActiveView(R.id.main_view_container, addressesView);
            // With the crew types panel disabled, crew_types_view_container is left as it is.
            if (config.isCrewTypesPanelEnabled()) {
                setActiveView(R.id.crew_types_view_container, crewTypesView);
            }
            routeLoadingVisible = false;
            userTouchActive = false;

            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }

            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAppearance(bottomPanel);
                ViewAnimationUtils.animateAppearance(bottomView);
            }
            resetHeightOverrides();
            resetCrewGroupView();
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        }

        private void showSelectedPanel(int pageIndex, OrderScreen page) {
            setActiveView(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimationUtils.animateAppearance(topPanel);
            ViewAnimationUtils.animateAppearance(bottomView);
            // The pre-order view is told it is shown every time a page opens, whichever page the
            // index selects.
            paymentTabsView.onAttached();

            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);

            if (page == OrderScreen.SELECTING_REQUIREMENTS) {
                showRequirementsViews();
            } else if (page == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                showPaymentViews();
            }
        }
    }

    // Callbacks for the special transport screens.
    private class OrdersPanelState {

        private AnimationCallback.Callback transportTypesTransition() {
            return this::showTransportTypes;
        }

        private AnimationCallback.Callback jaldaToMenuTransition() {
            return this::showJaldaToMenu;
        }

        private AnimationCallback.Callback jaldaToRequestTransition() {
            return this::showJaldaToRequest;
        }

        private AnimationCallback.Callback extraInfoTransition() {
            return this::showExtraInfo;
        }

        private void showTransportTypes() {
            setActiveView(R.id.main_view_container, transportTypeView);
            attachDragInterception();

            // Passing false to getCrewTypes selects the list used for the indicator count below.
            List activeTypes = CrewTypeManager.getInstance().getCrewTypes(false);
            // The indicator is shown only when more than one crew type is active; a null list, an
            // empty list or a single type hides it.
            setIndicatorVisibility(activeTypes == null || activeTypes.size() <= 1 ? View.GONE : View.VISIBLE);

            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToMenu() {
            setActiveView(R.id.main_view_container, jaldaToMenuView);
            // The menu view is prepared after it is made active, so it is set up in place in the
            // container.
            prepareJaldaToMenu();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToRequest() {
            setActiveView(R.id.main_view_container, jaldaToRequestView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            // Opening the request form clears the invoice shown flag.
            isInvoiceShown = false;
        }

        private void showExtraInfo() {
            setActiveView(R.id.main_view_container, extraInfoView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }
    }
}
