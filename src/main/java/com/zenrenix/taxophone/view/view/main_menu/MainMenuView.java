/*
 * Drives the ordering menu shown over the map: one container whose main, crew types and bottom
 * slots are filled with panel views according to the current OrderScreen. Panel callbacks set the
 * screen through setDisplayingType or selectDisplayingType and then call onAttached. Once
 * restoreState has marked the view initialized, onAttached runs updateDisplayingState, which calls
 * an opener in MainMenuStateController or StateTransitions. Animated openers build queues with
 * MainMenuTransition and run them on AnimationQueueRunner with an end callback from
 * ScreenTransitions, CrewPanelState or OrdersPanelState that places the target panel. Heights go
 * to MenuDragAnimator and AppSettings, and the owner hears of changes through MainMenuListener.
 */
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
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import crewtypes.CrewTypeManager;
import io.reactivex.disposables.CompositeDisposable;
import jaldato.ExtraInfoView;
import java.util.List;
import java.util.Queue;
import app.chat.RequirementsAdapter2;
import requirements.RequirementsRepository;
import settings.AppSettings;
import settings2.JaldaToRepository;
import app.touch.DragTouchInfo;

/**
 * Each child panel created in initViews gets this view as its listener, so the panel callbacks
 * implemented below all land here. Most of them translate a user action into a new OrderScreen
 * followed by onAttached. Some only forward the event to the owner or to another panel.
 */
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
    /**
     * Pager holding the requirements, payment options and pre-order time pages. Its adapter's
     * firstPageFlag, selectedPage and pagerMode fields are the page indices used by onTabSelected,
     * selectPage, getViewToShow and getPaymentPagerIndex. They are read at call time, so a pager
     * rebuilt through markPagerForRebuild can change them.
     */
    private MainMenuPagerView pagerView;
    /**
     * Tabs shown over the pager pages. Tab 0 is requirements, 1 is payment options and 2 is
     * pre-order time, as selectDisplayingType and onTabSelected set them. updateTabsVisibility
     * shows the tabs only while the pager fills the main container.
     */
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
    private MenuDragAnimator dragAnimator;
    /**
     * Created in initTransitions from the menu container, bottom panel, tabs and crew types panel.
     * It answers layout questions such as isCrewVisible and hasMultipleOptions, records the screen
     * through setState and builds the animation queues the openers run. isReady keeps onAttached a
     * no-op until it exists.
     */
    private MainMenuTransition stateController;
    private StateTransitions stateTransitions;
    /**
     * Owner of the menu, null until setListener runs, so calls through it are guarded by null
     * checks. setListener stores the same object in routeDrawer.
     */
    private MainMenuListener listener;
    private ScreenTransitions screenTransitions;
    private OrderScreen displayingType; // текущее отображаемое состояние в главном меню
    private CrewPanelState crewPanelState;
    /**
     * Screen a running transition started from. prepareTransition copies previousDisplayingType
     * into it at the start of an opener, and collapse stores the current screen here so that
     * restoreDisplayingType can bring it back after expand. An opener that runs between collapse
     * and expand overwrites it.
     */
    private OrderScreen previousState;
    private OrdersPanelState ordersPanelState;
    private OrderScreen previousDisplayingType; // состояние, сохранённое перед переходом
    private AnimationQueueRunner animationQueueRunner;
    private ViewGroup allMenuContainer;
    private boolean isDragging;
    private ViewGroup topContainer;
    /**
     * The draggable container is also kept as hiddenContainer, the overlay behind an expanded
     * editor. The anchor's touches are replayed on it.
     */
    private ViewGroup draggableContainer;
    /**
     * Main slot of the menu. setMainContainerDraggingState toggles its interception of child
     * touches, and its touch listener feeds the drag animator before handing the event to the
     * content.
     */
    private InterceptableFrameLayout mainContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private boolean isMenuCollapsed;
    private MainMenuAddressesView addressesView;
    private MainMenuView2 bottomView;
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
    /**
     * Shared by both MainMenuDataLoader instances created in subscribeToUpdates and initObservers,
     * which add four subscriptions in total. releaseViews clears it; a cleared CompositeDisposable
     * disposes its members but stays usable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receives the total menu height from publishMenuHeight and the map bottom padding from
     * updateBottomPadding.
     */
    private final AppSettings appSettings = AppSettings.getInstance();
    private int lastMenuHeight = -1;
    private int crewTypesHeight = -1;
    private int bottomViewHeight = -1;
    private boolean isFirstLayout = true;
    private boolean addressesEditOpen = true;
    /**
     * Gates only the drag handling in the main container's touch listener; the event still reaches
     * the content when it is false. Several transition end callbacks clear it, and the combined
     * info end step sets it again.
     */
    private boolean isTouchEnabled = true;
    private boolean isHeaderHidden = false;
    private boolean isHeaderAnimated = false;
    private boolean isFirstLaunch = true;
    private boolean isSelectionAllowed = true;
    /**
     * isCommentShown is set by onDragStarted. onMenuOpened, onMenuClosed and onPreScreenShown act
     * only while it is set, and clear it. animationEnabled gates the delayed entrance focus in
     * showAddressDetails.
     */
    private boolean indicatorVisible, animationEnabled = true, isCommentShown;
    /**
     * skipCrewTypeSelection makes onCrewTypesLoaded choose the main screen instead of crew type
     * selection for a super group, and that method clears it at its end.
     */
    private boolean isMainPanelShown, isAnimating, skipCrewTypeSelection, needToNotifyHeight;
    /**
     * upAllowed and downAllowed store the last scroll availability reported by a child panel
     * through onScrollStateChanged2. needToRestoreState is read and cleared by restoreState.
     */
    private boolean footerHidden, isBottomShown, needToRestoreState, upAllowed = false;
    private boolean downAllowed = false;

    /**
     * lastStateIndex, crewTabIndex and bottomOffset hold the measured heights in pixels of the
     * main container, the top panel and the bottom container. The one-shot listeners of
     * measureContainersOnLayout fill them in. A value of -1 means not measured yet, and
     * resetHeightOverrides puts all three back to -1.
     */
    private int lastStateIndex = -1;
    private int crewTabIndex = -1;
    private int bottomOffset = -1;
    /**
     * Exposed through getHeightMeasureSubject. A BehaviorSubject replays its latest item to each
     * new subscriber.
     */
    private final io.reactivex.subjects.BehaviorSubject eventBus = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * Alias of draggableContainer, assigned in initDraggableContainer. It is the overlay behind an
     * expanded editor. setDisplayingType rebinds its click listener for each new screen, and the
     * drag callbacks change its background, alpha and visibility.
     */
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
    /**
     * Written only through setNeedToLoadRouteTransport. isSelectingNormally returns it to decide
     * whether the main content stays visible. allowClick, finishAuction and restoreMainPanel pass
     * it to the footer button's ready state. It starts true.
     */
    private boolean allowSelection = true;

    private boolean isDeliveryShown;

    private SwipeDetector.SwipeDirection dragDirection;

    private boolean isCommentShown2;
    private boolean addressesLocked = true;
    private boolean isDetailShown = false;
    private View routeLoadingIndicator;
    /**
     * Same object as listener, assigned in setListener. The end callbacks use it to reset, hide
     * and redraw the route.
     */
    private RouteDrawer routeDrawer;
    private MainMenuStateController menuStateController;
    private OrderScreen specialPageState;
    /**
     * topPanel and bottomPanel are aliases of topContainer and bottomContainer, set in
     * initDraggableContainer.
     */
    private ViewGroup topPanel;
    private ViewGroup bottomPanel;
    private ViewGroup detailContainer;
    private boolean isMenuExpanded;
    // Set once the crew-type and bottom panels are in place after a screen change.
    private boolean backEnabled;
    private boolean v5CrewGroupShown;
    private int specialStateTaxiPageIndex = -1;

    /**
     * The whole panel tree is built synchronously here through initViews, so the menu already
     * shows its first screen when construction returns.
     */
    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Back button handlers wired by initBackClickListeners. Each one copies its field into a
     * local, checks it for null and hands the press to the panel's own back handling.
     */
    private void onPartnerWebBackClick(View view) {
        PartnerWebView webView = partnerWebView;
        if (webView != null) {
            webView.handleBack();
        }
    }

    // высота панели типов экипажей измеряется после первой раскладки
    private void measureCrewTypesView() {
        // Runs only when crew types are visible, the panel is not already in its container and no
        // height tag is stored yet. The panel is attached so that it gets laid out. The one-shot
        // listener then records its height as the tag. On the pre-screen the container is emptied
        // again, because that screen shows no crew types.
        if (stateController.isCrewVisible()
                && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            attachCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the height is captured on the
                        // first layout pass only. A later measurement needs the tag cleared, as
                        // resetAllViews does.
                        crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimationUtils.measureHeight(crewTypesView);
                        setHeightTag(height, crewTypesView);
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
            detailsView.handleBack();
        }
    }

    /**
     * Stores the typed comment in the order and moves on. With special transport destinations the
     * next screen is the request options; otherwise it is the requirements page. onCommentFinished
     * takes the same path.
     */
    @Override
    public void onCommentConfirmed() {
        OrderController.getInstance().setComment(commentView.getOrderComment());
        selectDisplayingType(JaldaToRepository.getInstance().isUseDestinations()
                ? OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST
                : OrderStep.SELECTING_REQUIREMENTS);
    }

    // высота нижней панели измеряется после первой раскладки
    private void measureBottomView() {
        // The bottom panel is measured the same way as the crew types panel, without the crew
        // visibility condition. On the pre-screen its container is emptied again once the height
        // is known.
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
            codeView.handleBackPressed();
        }
        MainMenuView2 bottom = bottomView;
        if (bottom != null) {
            bottom.refreshFooterButton();
        }
    }

    /**
     * Picks the screen to return to after an edit or close. A bus type always goes to
     * BUS_SELECTED. A partner type reached from crew type selection in multi-address mode, with
     * the partner page attached, stays on SELECTING_CREW_TYPE. A pending pre-screen with the
     * destination prompt enabled returns to PRE_SCREEN. A delivery type with requirements, reached
     * from crew type selection, opens the requirements page in multi-address or payment mode and
     * otherwise leaves the screen as is. Anything else goes to NOTHING_SELECTED.
     * isPreScreenPending ends false on every path.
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
            if (isPreScreenPending && previousDisplayingType == OrderScreen.PRE_SCREEN
                    && OrderController.getInstance().isDestinationPromptEnabled()) {
                setDisplayingType(OrderScreen.PRE_SCREEN);
                isPreScreenPending = false;
                return;
            }
            if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE && type != null && type.isDeliveryType()
                    && RequirementsRepository.getInstance().hasRequirements()) {
                // setDisplayingType runs before selectDisplayingType sets the same screen again,
                // so afterwards previousDisplayingType is SELECTING_REQUIREMENTS too. The pager is
                // first moved to the pre-order page and then to the requirements page, with tab 0
                // selected and the tabs refreshed.
                if (OrderController.getInstance().isMultiAddressEnabled()) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().pagerMode);
                    setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                    selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().firstPageFlag);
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
        isPreScreenPending = false;
    }

    /**
     * Hands the raw event to the first child of the main container, so the panel there still
     * scrolls and clicks while the drag animator sees the same event. An IndexOutOfBoundsException
     * from a child is logged instead of being thrown.
     */
    private void dispatchMainTouch(MotionEvent event) {
        try {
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

    /**
     * After the bonus panel handles back, the bottom panel's bonus button text is refreshed so
     * that it reflects the bonus left by the panel.
     */
    private void onBonusBackClick(View view) {
        MenuBonusView bonus = bonusView;
        if (bonus != null) {
            bonus.handleBack();
        }
        MainMenuView2 bottom = bottomView;
        if (bottom != null) {
            bottom.updateBonusButtonText();
        }
    }

    /**
     * Used by the anchor's touch listener: the events are replayed on the draggable container, and
     * the anchor consumes them.
     */
    private void dispatchDraggableTouch(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void onAddressDetailsBackClick(View view) {
        AddressDetailsView detailsView = addressDetailsView;
        if (detailsView != null) {
            detailsView.handleBackPressed();
        }
    }

    /**
     * addressesEditOpen starts true, so the first call tells the owner that editing finished and
     * logs the close event. Later calls do nothing while the flag stays false.
     */
    private void closeAddressesEdit() {
        if (addressesEditOpen) {
            addressesEditOpen = false;
            onAddressesEditClosed();
            AnalyticsTracker.getInstance().logEventWithBundle("on_addresses_edit_close", new Bundle());
        }
    }

    /**
     * End step of the pre-screen template click (onAddressSelected). It rebuilds the main screen
     * without animation: the bottom panel, the crew types panel when crew is visible, and the
     * addresses panel in a freshly cleared main container. The map buttons are then shown and the
     * container heights set to wrap content. Because the addresses panel is already placed when
     * onAttached runs, the NOTHING_SELECTED opener skips its own animation.
     */
    private void showNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
            showInContainer(R.id.bottom_view_container, bottomView);
        }
        if (stateController.isCrewVisible()) {
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        clearContainer(R.id.main_view_container);
        if (!isViewInContainer(R.id.main_view_container, addressesView)) {
            showInContainer(R.id.main_view_container, addressesView);
        }
        preScreenView.setAlpha(1.0F);
        if (OrderController.getInstance().isPaymentEnabled() && OrderController.getInstance().isSessionOk()) {
            bottomView.setButtonsVisible(false);
        }
        updateBottomButtons();
        onAttached();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onBackToMain();
            listener.setMenuButtonVisible(true);
            listener.setLocationButtonVisible(true);
            listener.updateMapPadding();
        }
        stateController.setState(screen);
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        ViewAnimationUtils.setWrapContentHeight(bottomContainer);
    }

    /**
     * Leaving the invoice amount panel returns to the payment options page and runs its opener.
     */
    private void onPaymentAmountBackClick(View view) {
        RequestAmountView amountView = paymentAmountView;
        if (amountView != null) {
            amountView.handleBackPress();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            onAttached();
        }
    }

    /**
     * End step of showPreScreen and expandMenu. It empties the bottom and crew types containers
     * and puts the pre-screen panel in the main container. The menu button stays visible while the
     * location button is hidden. The screen is set afterwards, so the PRE_SCREEN opener that
     * onAttached runs finds the panel already placed and starts no second animation.
     */
    private void showPreScreenContent() {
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
            listener.setLocationButtonVisible(false);
        }
        setDisplayingType(OrderScreen.PRE_SCREEN);
        onAttached();
    }

    private void onPagerBackClick(View view) {
        MainMenuPagerView pager = pagerView;
        if (pager != null) {
            pager.handleBackPressed();
        }
    }

    private void logPaymentOptionsOpen() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_payment_options_open", new Bundle());
    }

    /**
     * An unfinished amount edit is cancelled first. In multi-address mode the menu returns to the
     * main screen; otherwise it returns to the screen shown before the auction.
     */
    private void onAuctionAmountBackClick(View view) {
        AuctionAmountView amountView = auctionAmountView;
        if (amountView != null && amountView.isEditing()) {
            auctionAmountView.cancelEditing();
        }
        setDisplayingType(OrderController.getInstance().isMultiAddressEnabled()
                ? OrderScreen.NOTHING_SELECTED
                : previousDisplayingType);
        onAttached();
    }

    /**
     * On the requirements page the open event carries whether requirements are chosen.
     * onTabSelected calls this right after switching to that page, so the first branch applies
     * there. Off that page, a prior order logs the pre-order open instead.
     */
    private void logRequirementsOpen() {
        if (isRequirementsMode()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderController.getInstance().isPriorOrder()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    /**
     * Acts only while the stops panel is attached to a window, that is, while it is shown. The
     * menu then goes back to the bus screen.
     */
    private void onStopsBackClick(View view) {
        View stopsView = stopsMenuView;
        if (stopsView != null && stopsView.isAttachedToWindow()) {
            stopsMenuView.handleBackPress();
            setDisplayingType(OrderScreen.BUS_SELECTED);
            onAttached();
        }
    }

    private void logPreOrderOpen() {
        if (OrderController.getInstance().isPriorOrder()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    /**
     * Acts only while the stop details are shown. The selected route is cleared, the menu returns
     * to the screen shown before, and route transport loading is turned off through
     * allowSelection.
     */
    private void onStopDetailBackClick(View view) {
        View detailView = stopDetailView;
        if (detailView != null && detailView.isAttachedToWindow()) {
            RouteRepository.getInstance().setSelectedRoute(null);
            stopDetailView.handleBackPress();
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            onAttached();
        }
    }

    // общая высота меню
    private void publishMenuHeight() {
        // Adds the corner radius to the measured heights of the main container, the crew types
        // container (counted only while crew types are visible) and the bottom container. Example:
        // radius 16, main 300, crew 120 and bottom 90 give 526; with crew hidden the total is 406.
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int mainHeight = ViewAnimationUtils.measureHeight(mainContainer);
        int crewTypesContainerHeight = stateController.isCrewVisible()
                ? ViewAnimationUtils.measureHeight(crewTypesContainer)
                : 0;
        int bottomHeight = ViewAnimationUtils.measureHeight(bottomContainer);
        appSettings.setMenuHeight(cornerRadius + mainHeight + crewTypesContainerHeight + bottomHeight);
    }

    /**
     * Wraps the caller's end listener so the default end step (clear the animating flag, publish
     * and report the height) always runs first. Without a listener only the default step runs.
     */
    private PropertyAnimator.EndListener buildAfterLayoutCallback(PropertyAnimator.EndListener endListener) {
        if (endListener != null) {
            return () -> handleAnimationEnd(endListener);
        }
        return () -> handleDefaultAnimationEnd();
    }

    private void onCombinedOrderBackClick(View view) {
        View orderView = combinedOrderView;
        if (orderView != null && orderView.isAttachedToWindow()) {
            combinedOrderView.handleBackPressed();
        }
    }

    /**
     * A null tag means no height has been recorded yet. resetAllViews clears the bottom tag and
     * updateCrewTypesHeight clears the crew tag to force a new measurement.
     */
    private void updateBottomViewHeightTag() {
        if (bottomView.getTag() == null) {
            setHeightTag(ViewAnimationUtils.measureHeight(bottomView), bottomView);
        }
    }

    /**
     * Packs one touch event with the views the drag animator moves: the crew types panel above,
     * the bottom panel below, and the pre-screen panel as both the auxiliary and the overlay view.
     * A fresh DragTouchInfo is built for every event.
     */
    private DragTouchInfo createMenuTouchEvent(MotionEvent event) {
        DragTouchInfo touchInfo = new DragTouchInfo();
        // Stop routes show no bottom panel, so the drag threshold is measured from the top
        // offset only; otherwise it also subtracts the bottom panel (MenuDragAnimator).
        touchInfo.fromTopOffset = OrderController.getInstance().hasStops();
        // On the main screen the drag fades the bottom panel's additional group; on any other
        // screen it fades the upper view itself.
        boolean mainScreen = displayingType == OrderScreen.NOTHING_SELECTED
                || displayingType == OrderScreen.PRE_SCREEN;
        touchInfo.notMainMenu = !mainScreen;
        touchInfo.showAdditionalGroup = mainScreen;
        touchInfo.upperComponent = crewTypesView;
        touchInfo.bottomComponent = bottomView;
        touchInfo.auxiliaryView = preScreenView;
        touchInfo.overlayView = preScreenView;
        touchInfo.event = event;
        return touchInfo;
    }

    private void onComboAddressesBackClick(View view) {
        MenuComboAddressesView addresses = comboAddressesView;
        if (addresses != null) {
            addresses.handleBackPress();
        }
    }

    /**
     * Maps the saved-address focus back to a full search screen: departure to
     * SELECTING_DEPARTURE_ADDRESS and arrival to SELECTING_ARRIVAL_ADDRESS. Any other focus,
     * including null, leaves the screen unchanged. setDisplayingType writes the same focus back,
     * so the pair stays consistent.
     */
    private void showSavedAddressSelection() {
        AddressFocus focus = SavedAddressesProvider.getInstance().getListener();
        OrderScreen screen;
        if (focus == AddressFocus.DEPARTURE) {
            screen = OrderScreen.SELECTING_DEPARTURE_ADDRESS;
        } else {
            if (focus != AddressFocus.ARRIVAL) {
                return;
            }
            screen = OrderScreen.SELECTING_ARRIVAL_ADDRESS;
        }
        setDisplayingType(screen);
    }

    /**
     * Space left for the main container below the small header: the menu container's height minus
     * the header and the corner radius. When withBottomView is set, the bottom container is also
     * subtracted (without its buttons when payment runs on a valid session), plus one screen
     * corner radius with payment. Example: 1600 − 56 − 16 = 1528; with bottom 200, buttons 60 and
     * radius 16 this becomes 1528 − 140 − 16 = 1372.
     */
    private int calculateMenuHeight(boolean withBottomView) {
        OrderController controller = OrderController.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int measuredHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomContainer.getMeasuredHeight();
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
            requestView.handleBack();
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
            menuView.handleBackPress();
        }
    }

    /**
     * Stores the valid defaults for the selected crew type only when it has no stored
     * requirements. An existing selection is never replaced, and an empty or null default list
     * stores nothing.
     */
    private void applyDefaultRequirements() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        List requirements = RequirementsRepository.getInstance().getRequirementsFor(type, false, false);
        List defaultRequirements = RequirementsRepository.getInstance().getValidRequirements(type);
        if ((requirements == null || requirements.isEmpty()) && defaultRequirements != null
                && !defaultRequirements.isEmpty()) {
            RequirementsRepository.getInstance().storeForCrewType(type, defaultRequirements);
        }
    }

    private void hideDraggableContainerAnchor() {
        if (draggableContainer.getVisibility() == VISIBLE) {
            draggableContainerAnchor.setVisibility(GONE);
        }
    }

    private void onTransportTypeBackClick(View view) {
        JaldaToTypeView typeView = transportTypeView;
        if (typeView != null) {
            typeView.handleBackPress();
        }
    }

    /**
     * End step of openMainScreen. No onAttached follows, so the NOTHING_SELECTED opener does not
     * run here; only the screen, the bottom panel step and the owner notification change.
     */
    private void resetToNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
    }

    /**
     * Order matters here. The panels are created first. initTouchListeners and
     * initDraggableContainer then read the containers and the anchor. initTransitions creates
     * stateController only after the earlier onAttached call, which therefore does nothing.
     * restoreState finally sets the first screen and marks the view initialized before its own
     * onAttached.
     */
    private void initViews() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);
        preScreenView = new MenuPreScreenView(context);
        preScreenView.setListener(this);
        initPreScreen();
        draggableContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        // Interception starts on; setMainContainerDraggingState switches it per screen.
        mainContainer.setInterceptable(true);
        bottomContainer = findViewById(R.id.bottom_view_container);
        topContainer = findViewById(R.id.top_view_container);
        // The top container starts hidden. prepareTopContainer shows it when a panel opens over
        // the menu, and collapseMenus hides it again.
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
        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypesView = new MenuSelectCrewTypeView(context);
        crewTypesView.setListener(this);
        crewTypesView.onAttached();
        crewGroupDetailView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailView.setListener(this);
        // The crew group pager, the transport type view and the stops menu share this one
        // TabLayout as their page indicator.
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
        requirementsListView.setDisplayMode(RequirementsAdapter2.Mode.PARAMS);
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
        initTouchListeners();
        initDraggableContainer();
        subscribeToUpdates();
        // At this point isInitialized is false and stateController is null, so isReady turns this
        // call into a no-op. The effective first onAttached is the one in restoreState.
        onAttached();
        initObservers();
        initBackClickListeners();
        initTransitions();
        restoreState();
    }

    private void onCommentBackClick(View view) {
        MenuCommentView comment = commentView;
        if (comment != null) {
            comment.handleBackPress();
        }
    }

    /**
     * The current screen is saved first, so the ternary reads the screen that was shown. With
     * stops the target is the full address editor, from the pre-screen the arrival suggestions,
     * and otherwise the departure suggestions. setDisplayingType then writes the same value into
     * previousDisplayingType again.
     */
    private void showAddressSuggestions() {
        previousDisplayingType = displayingType;
        setDisplayingType(OrderController.getInstance().hasStops() ? OrderScreen.EDITING_ALL_ADDRESS
                : previousDisplayingType == OrderScreen.PRE_SCREEN ? OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                : OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    /**
     * The one-shot layout listener is registered before stateController is assigned, but it fires
     * only on a later layout pass. By then the controller exists and can take the menu container's
     * measurements.
     */
    private void initTransitions() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                stateController.measureView(allMenuContainer);
            }
        });
        stateController = new MainMenuTransition(allMenuContainer, bottomView, paymentTabsView, crewTypesView, getContext());
        stateTransitions = new StateTransitions();
        screenTransitions = new ScreenTransitions();
    }

    private void onWorkTypesBackClick(View view) {
        JaldaToWorkTypesView typesView = this.workTypesView;
        if (typesView != null) {
            typesView.handleBack();
        }
    }

    public void refreshPager() {
        if (pagerView != null)
            pagerView.markPagerForRebuild();
    }

    /**
     * Reacts only while isFirstLaunch is true; setAutoDepartureEnabled writes that flag. When
     * routes are available, the clicked type's id is looked up as a route and the route screen
     * opens. Otherwise the crew group details open on that type and a navigation event is logged.
     */
    @Override
    public void onCrewTypeClicked(CrewType crewType) {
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

    /**
     * The footer button is enabled only for a positive amount; zero or a negative value disables
     * it. Nothing happens while the bottom panel is not shown.
     */
    @Override
    public void onAmountChanged(double amount) {
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            bottomView.setFooterButtonEnabled(amount > 0);
        }
    }

    @Override
    public boolean isEntranceRequired() {
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    /**
     * Recomputes the screen from the selected crew type, animates the change and tells the owner
     * that editing is done.
     */
    @Override
    public void onBackRequested() {
        updateDisplayingTypeForCrewType();
        setNeedToUseAnimation(true);
        onAttached();

        if (listener != null)
            listener.onEditFinished();
    }

    @Override
    public void onEditRequested() {
    }

    /**
     * The crew types list is always flagged for update. On the bus screen it is also reloaded and
     * given the type. selectJaldaTo runs on every call.
     */
    public void refreshCrewTypesForType(CrewType crewType) {
        crewTypesView.setNeedToUpdateList(true);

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

    /**
     * Sets the combo address panel to return to the track and records that the bottom panel is
     * shown.
     */
    @Override
    public void onDismissed() {
        isBottomShown = true;
        comboAddressesView.setReturnToTrack(true);
    }

    /**
     * Opens the full address editor with animation. The bottom panel is switched to the same step
     * before onAttached runs the EDITING_ALL_ADDRESS opener.
     */
    @Override
    public void onAddressesChanged() {
        OrderScreen screen = OrderScreen.EDITING_ALL_ADDRESS;

        setDisplayingType(screen);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(screen);

        onAttached();
    }

    /**
     * A touch that starts inside a page freezes pager scrolling in onTouchStart; the pager scrolls
     * again when that touch ends here.
     */
    @Override
    public void onTouchEnd() {
        pagerView.setScrollable(true);
    }

    /**
     * Stores the measured height on the view; the layout passes clear it again with setTag(null).
     */
    private static void setHeightTag(int height, View view) {
        view.setTag(height);
    }

    /**
     * Computes the map bottom padding stored in AppSettings. On the pre-screen it is the main
     * height plus the radius. On the bus screen it is a fixed crew list height plus radius and
     * margin, with no measurement needed. With crew types hidden it is the bottom height plus
     * radius and normal margin. Otherwise it sums the main, top panel and bottom heights plus the
     * radius, minus the buttons height when destinations or multi-address are on. Example: 400 +
     * 120 − 56 + 200 + 16 = 680.
     */
    public void updateBottomPadding() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        boolean transportUseAddress = JaldaToRepository.getInstance().isUseDestinations();

        boolean supportMultiAddress = OrderController.getInstance().isMultiAddressEnabled();

        if (displayingType == OrderScreen.PRE_SCREEN) {
            if (lastStateIndex == -1) return;
            appSettings.setBottomPadding(lastStateIndex + cornerRadius);
        } else if (displayingType == OrderScreen.BUS_SELECTED) {
            int crewTypeListScreenHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
            int topMarginLastItem = (int) getResources().getDimension(R.dimen.extra_medium_margin);

            appSettings.setBottomPadding(crewTypeListScreenHeight + cornerRadius + topMarginLastItem);
        } else if (CrewTypeManager.getInstance().isCrewTypesHidden()) {
            int bottomNormalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
            appSettings.setBottomPadding(bottomOffset + cornerRadius + bottomNormalMargin);
        } else {
            // Waits until the needed measurements have reported; the bottom height is required
            // only when the state controller shows the bottom panel. Until then the previous
            // padding stays in place.
            if (lastStateIndex == -1 || crewTabIndex == -1 || (stateController.shouldShowBottomPanel() && bottomOffset == -1))
                return;

            int buttonsViewHeight = transportUseAddress || supportMultiAddress
                    ? bottomView.getButtonsViewHeight() : 0;

            int actualHeight = lastStateIndex + crewTabIndex - buttonsViewHeight + bottomOffset + cornerRadius;

            appSettings.setBottomPadding(actualHeight);
        }
    }

    /**
     * The combined order panel gets the same state, but only while it is shown.
     */
    public void setOrderButtonEnabled(boolean enabled) {
        if (bottomView != null)
            bottomView.setFooterReady(enabled);

        if (combinedOrderView != null && combinedOrderView.isAttachedToWindow())
            combinedOrderView.setOrderButtonStateEnabled(enabled);
    }

    /**
     * The auction screen opens only once preliminary order info exists; otherwise the click is
     * ignored.
     */
    @Override
    public void onAuctionClick() {
        if (OrderController.getInstance().getPreliminaryInfo() != null) {
            OrderScreen screen = OrderScreen.AUCTION;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onAttached();
        }
    }

    /**
     * Accepts only a crew type whose group property is PARTNER; FRAME_PARTNER types go through
     * openPartnerFrame. The partner page gets the type, and the crew type id is logged as a
     * preference value.
     */
    @Override
    public void openPartnerScreen(CrewType partnerCrewType) {
        if (partnerCrewType != null
                && partnerCrewType.getCrewGroupProperties() != null
                && partnerCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            setDisplayingType(OrderScreen.PARTNER);
            setNeedToUseAnimation(true);
            partnerWebView.setCrewType(partnerCrewType);

            onAttached();

            AnalyticsTracker.getInstance().logPreferenceValue(partnerCrewType.getCrewTypeId());
            isMainPanelShown = true;
        }
    }

    public void refreshComboAndPreScreen() {
        if (comboAddressesView != null)
            comboAddressesView.refreshSavedAddresses(true);

        if (preScreenView != null)
            preScreenView.onAttached();
    }

    /**
     * Reopens the departure suggestions with animation and tells the owner that the combo address
     * panel is open. onAddressClick and onAddressIndexSelected use it for the departure address.
     */
    @Override
    public void onSelectionCleared() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        if (listener != null) listener.onComboAddressesOpened();
    }

    @Override
    public void onLoadingStarted() {
    }

    /**
     * The menu counts as expandable only on the main screen and the pre-screen.
     */
    @Override
    public boolean isExpandable() {
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    /**
     * True when the screen before the current one was the pre-screen. It does not read the
     * isPreScreenPending field of the same name.
     */
    public boolean isPreScreenPending() {
        return previousDisplayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onBackPressed() {
        selectDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onNextStep() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        onAttached();
    }

    @Override
    public void onNotesOptionSelected() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        onAttached();
    }

    @Override
    public void onPaymentsUpdated() {
        if (listener != null)
            listener.onOrderCompleted();
    }

    /**
     * The owner runs the animation. This view adds the crew types panel and its container, and
     * wraps the end listener so that the height is published once the move finishes.
     */
    @Override
    public void collapseAnimated(View start, View pre, View bottom, View[] otherViews,
                                 int bottomHeight, PropertyAnimator.EndListener endListener) {
        if (listener != null)
            listener.animateToMain(start, pre, bottom, otherViews, crewTypesView,
                    crewTypesContainer, bottomHeight, buildAfterLayoutCallback(endListener));
    }

    /**
     * Completes a drag that ended on the pre-screen, but only when onDragStarted set
     * isCommentShown. The pre-screen panel is put back and faded to full alpha over 150 ms, the
     * bottom and crew types containers are emptied, and the animator returns to PRE_SCREEN.
     * isFirstLayout is cleared in either case.
     */
    @Override
    public void onPreScreenShown() {
        if (isCommentShown) {
            isCommentShown = false;
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.PRE_POSITION);

            ViewAnimationUtils.setWrapContentHeight(mainContainer);

            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }

            if (preScreenView.getAlpha() != 1f)
                preScreenView.animate().alpha(1f).setDuration(150).start();

            if (isViewInContainer(R.id.bottom_view_container, bottomView))
                clearContainer(R.id.bottom_view_container);

            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView))
                clearContainer(R.id.crew_types_view_container);

            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }

        isFirstLayout = false;
    }

    @Override
    public void openPartnerFrame(CrewType partnerCrewType) {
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

    /**
     * Returns to the main screen without onAttached, so no opener runs. The owner is told that a
     * payment was selected. onAddCardRequested takes the same path.
     */
    @Override
    public void onSelectionChanged2() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);

        if (listener != null)
            listener.onPaymentSelected();
    }

    /**
     * Skipped when the screen before was BUS_SELECTED. Unlike collapseAnimated, the end listener
     * is passed on unwrapped, so no default end step is added.
     */
    @Override
    public void expandAnimated(View start, View pre, View bottom, View[] otherViews, int bottomHeight,
                               int deltaY, PropertyAnimator.EndListener endListener) {
        if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
            listener.animateToDetails(start, pre, bottom, otherViews, crewTypesView,
                    crewTypesContainer, bottomHeight, deltaY, endListener);
    }

    @Override
    public void onCommentRequested() {
        allowClick();
    }

    /**
     * Any screen other than the auction accepts the price; on the auction the amount panel
     * decides.
     */
    @Override
    public boolean isAuctionPriceValid() {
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
            bonusView.onAttached();
    }

    /**
     * Maps a pager position to its screen through the adapter's page indices: selectedPage to
     * payment options, firstPageFlag to requirements and, in multi-address mode only, pagerMode to
     * pre-order time. Each branch selects the matching tab (1, 0 or 2), logs the open and sets
     * whether the menu may drag. A position matching none of them changes nothing except the
     * bottom panel refresh at the end.
     */
    @Override
    public void onTabSelected(int position) {
        hideKeyboard(this);
        if (position == pagerView.getPagerAdapter().selectedPage) {
            OrderScreen screen = OrderScreen.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            logPaymentOptionsOpen();
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(1);

            if (!PaymentManager.getInstance().isDraggingAllowed()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position == pagerView.getPagerAdapter().firstPageFlag) {
            OrderScreen screen = OrderScreen.SELECTING_REQUIREMENTS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            logRequirementsOpen();
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(0);

            // When requirements exist, the dragging state stays as it was. Only an empty list
            // turns dragging on.
            if (!RequirementsRepository.getInstance().hasCurrentRequirements())
                setMainContainerDraggingState(true);
        } else if (position == pagerView.getPagerAdapter().pagerMode
                && OrderController.getInstance().isMultiAddressEnabled()) {
            OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            if (paymentTabsView != null)
                paymentTabsView.setSelectedTab(2);

            setMainContainerDraggingState(false);
            logPreOrderOpen();
        }
        bottomView.onAttached();
    }

    @Override
    public void onErrorStateChanged(boolean blocked) {
        bottomView.setFooterButtonEnabled(!blocked);
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        extraInfoView.setTransportItem(item);
    }

    /**
     * A non-zero amount, negative ones included, turns the auction on with that cost. Zero turns
     * it off and resets the cost to 0.0. Nothing is stored while the auction panel does not exist.
     */
    @Override
    public void onValueChanged(double amount) {
        if (auctionAmountView != null) {
            if (amount != 0.0) {
                PaymentManager.getInstance().setAuction(true);
                PaymentManager.getInstance().setAuctionCost(amount);
            } else {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
            }
        }
    }

    /**
     * Read by restoreState, which clears the flag after use.
     */
    public void setNeedToRestoreState() {
        needToRestoreState = true;
    }

    /**
     * Switches between BUS_SELECTED and NOTHING_SELECTED according to the selected crew type. It
     * then clears the crew group selection, refreshes the stops and the departure, and runs
     * onCloseRequested, which recomputes the screen and calls onAttached. For a bus type
     * allowSelection was set false, so isSelectingNormally hides the main content with INVISIBLE.
     */
    @Override
    public void onBusTypeSelected() {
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
            crewGroupDetailView.setSelectedCrewType(null);

        if (stopsMenuView != null && stopsMenuView.isAttachedToWindow()
                && RouteRepository.getInstance().isAvailable())
            stopsMenuView.onAttached();

        if (addressesView != null)
            addressesView.refreshDeparture();

        if (listener != null)
            listener.onCrewTypeChanged();

        onCloseRequested();

        if (JaldaToRepository.getInstance().isUseDestinations())
            jaldaToRequestView.updateDateTime();

        createOrderView();
        setNeedToUseAnimation(true);
        View firstChild = mainContainer.getChildAt(0);
        if (firstChild != null)
            firstChild.setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        mainContainer.setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Works as a toggle in multi-address mode. The first tap opens the pre-order page without
     * onAttached and turns dragging off; a tap while that page is shown returns to the main screen
     * with onAttached. Without multi-address mode the tap is ignored.
     */
    @Override
    public void onPreOrderTimeTabClick() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null) {
                OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
                if (displayingType != screen) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().pagerMode);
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
        jaldaToMenuView.refresh();
    }

    /**
     * The combined order button is disabled before a new order guid is generated and the owner is
     * asked to send the order.
     */
    @Override
    public void onCreateOrder() {
        if (combinedOrderView != null)
            combinedOrderView.setOrderButtonStateEnabled(false);

        OrderController.getInstance().generateGuid();
        submitOrder();
    }

    @Override
    public void setCrewTypesSelectionEnabled(boolean selectable) {
        crewTypesView.setSelectable(selectable);
    }

    /**
     * Moves the drag animator to EXPANDED; showPreScreenContent runs when that move ends.
     */
    public void expandMenu() {
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).startTransition(() -> showPreScreenContent());
    }

    /**
     * A child reported its height. The drag animator's collapsed and expanded targets are
     * recomputed and the slide offset updated. With an owner present, the pre-screen stores the
     * height as the main container's tag, and the tab position is posted to run after the current
     * layout pass.
     */
    @Override
    public void onHeightMeasured(int height) {
        dragAnimator.setCollapsedHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        stateController.setSlideOffset(height);
        if (listener != null) {
            if (displayingType == OrderScreen.PRE_SCREEN)
                setHeightTag(height, mainContainer);

            preScreenView.post(() -> setTabPosition(height));
        }
    }

    /**
     * Adds an empty destination at the end and makes it the edited address. With 2 destinations
     * after the add, the edited position becomes 1. The arrival suggestions then open for it.
     */
    @Override
    public void onAddPressed() {
        isBottomShown = true;
        OrderController.getInstance().getUncreatedOrder().addDestinationAddress(null);
        int destinationAddressesCount = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount();
        OrderController.getInstance().setEditedAddressPosition(destinationAddressesCount - 1);
        onAddressPlaceholderSelected();
        AnalyticsTracker.getInstance().logStopAdded();
        AnalyticsTracker.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    /**
     * Rebuilds the menu after the crew type list arrives. After the addresses and crew types
     * panels are placed, the screen may change. Destinations, or a delivery or partner type, close
     * editing through onClose. A bus type moves to BUS_SELECTED and a non-bus type on the bus
     * screen returns to the main screen. A super group with members opens crew type selection
     * unless skipCrewTypeSelection is set. A partner type returns early after the height
     * animation.
     */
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
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType() || crewType.isNormalOrBusType()
                    || crewType.isSuperGroup() || crewType.isHidden() || crewType.isJaldaTo())) {
                addressesView.refreshDeparture();
                addressesView.onAttached();
            }
        }

        if (listener != null)
            listener.onCrewTypeChanged();

        if (pagerView != null)
            pagerView.markPagerForRebuild();

        if (transportRepository.isUseDestinations()) {
            jaldaToRequestView.updateDateTime();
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

        if (crewType != null && crewType.isBusType()
                && (displayingType == OrderScreen.NOTHING_SELECTED
                || displayingType == OrderScreen.SELECTING_CREW
                || displayingType == OrderScreen.PRE_SCREEN)
                && !crewType.isInSuperGroup() && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.BUS_SELECTED);
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
                listener.onRouteSelected();
        } else if (crewType != null && !crewType.isBusType() && !crewType.isInSuperGroup() && !crewType.isSuperGroup()
                && displayingType == OrderScreen.BUS_SELECTED && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
        }

        // True for any non-partner, non-delivery type and for any type inside a super group.
        // crewType is then replaced by its super group, which may be null, so the partner check
        // further down reads the super group.
        if (superGroupView != null && (crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType()
                || crewType != null && crewType.isInSuperGroup())) {
            crewType = crewTypeManager.getSuperGroup(crewType);
            superGroupView.setSuperGroup(crewType);
            if (!transportRepository.isUseDestinations() && crewType != null
                    && !crewTypeManager.getSuperGroupCrewTypes(crewType).isEmpty()) {
                selectDisplayingType(skipCrewTypeSelection ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_CREW_TYPE);
            }
        }

        if (crewTypeDetailsView != null) {
            crewTypeDetailsView.setSelectable(false);
            crewTypeDetailsView.reloadCrews();
        }

        if (partnerWebView != null && crewType != null && crewType.isPartnerType()) {
            partnerWebView.setCrewType(crewType);
            if (addressesView != null)
                addressesView.animateHeight();
            return;
        }

        if (addressesView != null)
            addressesView.animateHeight();

        setNeedToUseAnimation(true);
        View firstChild = mainContainer.getChildAt(0);
        if (firstChild != null)
            firstChild.setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        skipCrewTypeSelection = false;
    }

    /**
     * Central refresh after a screen change; it does nothing until isReady. It shows or hides the
     * crew types container, runs the opener for the current screen, hides the indicator where it
     * does not belong, sets bottom container visibility, refreshes the bottom panel and tabs, and
     * loads the route of a bus type. Callers set the screen first, so the openers see both sides
     * of the change.
     */
    @Override
    public void onAttached() {
        if (isReady()) {
            if (bottomView != null)
                bottomView.setFooterReady(true);

            updateCrewTypesVisibility();
            updateDisplayingState();
            updateIndicatorVisibility();
            updateBottomViewVisibility();
            refreshChildViews();

            if (needToNotifyHeight) {
                needToNotifyHeight = false;
                notifyHeightWhenLaidOut();
            }

            loadCrewTypeRoutes();

            if (crewTypesView != null)
                crewTypesView.refreshCrewTypes();
        }
    }

    /**
     * Opens the available special transport list only when destinations are used and the list is
     * not already the current screen. finishAddingTransportTransition calls it at the end of the
     * adding animation.
     */
    public void showAvailableJaldaTo() {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            OrderScreen screen = OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            if (displayingType != screen) {
                setDisplayingType(screen);
                onAttached();
            }
        }
    }

    /**
     * Unknown stop ids are ignored. The screen switch, including its onAttached and opener,
     * happens before the stop is stored in RouteRepository.
     */
    @Override
    public void onStopClick(int stopId) {
        Stop stop = RouteRepository.getInstance().getStopById(stopId);
        if (stop != null) {
            selectDisplayingType(OrderStep.SHOW_STOPS_LIST);
            RouteRepository.getInstance().setSelectedStop(stop);
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (bottomView != null)
            bottomView.onAttached();

        if (paymentTabsView != null)
            paymentTabsView.onAttached();
    }

    /**
     * Collapses the menu first; showSearchTab opens the departure suggestions when the collapse
     * ends.
     */
    @Override
    public void openDeparture() {
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).startTransition(() -> showSearchTab());
    }

    @Override
    public void onBonusSelected() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        onAttached();
    }

    public boolean isFooterButtonEnabled() {
        if (bottomView != null)
            return bottomView.isFooterButtonEnabled();
        return false;
    }

    @Override
    public void onTouchStart() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onScrollableChanged(boolean visible) {
    }

    @Override
    public void onMenuUpdated() {
        if (listener != null)
            listener.onTabsChanged(bottomView);
    }

    /**
     * Pre-screen switch. The owner hides its pre-screen and its buttons, the bottom panel wraps
     * its content, and the animator moves to MAIN_SCREEN before resetToNothingSelected sets the
     * screen.
     */
    @Override
    public void openMainScreen() {
        if (listener != null) {
            listener.setPreScreenShown(false);
            listener.setPreScreenButtonsShown(false);
        }
        ViewAnimationUtils.setWrapContentHeight(bottomView);
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(() -> resetToNothingSelected());
        AnalyticsTracker.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onCrewTypeConfirmed() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setTabsAndButtonDisplayingType(screen);
        setDisplayingType(screen);
        onAttached();
    }

    public void refreshCrewTypes() {
        if (crewTypesView != null)
            crewTypesView.onAttached();
    }

    /**
     * Each child panel reports whether its content can still scroll up or down, and the menu
     * intercepts drags while either direction is open. A list at its top with more content below
     * reports (false, true) and dragging stays on; (false, false) turns it off.
     */
    @Override
    public void onScrollStateChanged2(boolean upAllowed, boolean downAllowed) {
        this.upAllowed = upAllowed;
        this.downAllowed = downAllowed;
        setMainContainerDraggingState(downAllowed || upAllowed);
    }

    // The child panels report the same drag availability under their own listener names.
    @Override
    public void onScrollStateChanged(boolean upAllowed, boolean downAllowed) {
        onScrollStateChanged2(upAllowed, downAllowed);
    }

    @Override
    public void onScrollChanged(boolean upAllowed, boolean downAllowed) {
        onScrollStateChanged2(upAllowed, downAllowed);
    }

    @Override
    public void onScrollAvailabilityChanged(boolean upAllowed, boolean downAllowed) {
        onScrollStateChanged2(upAllowed, downAllowed);
    }

    // The crew group detail pages report their scroll state through the pager listener.
    @Override
    public void onSwipeChanged(boolean upAllowed, boolean downAllowed) {
        onScrollStateChanged2(upAllowed, downAllowed);
    }

    @Override
    public void onOpenMapClicked() {
        onCloseRequested();
    }

    public boolean isCommentShown() {
        return isCommentShown;
    }

    public void setFooterHidden(boolean hidden) {
        if (bottomView != null) {
            footerHidden = hidden;
            bottomView.setFooterHidden(hidden);
        }
    }

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    @Override
    public void onEntranceEditRequested() {
        if (displayingType != OrderScreen.ADDING_ENTRANCE) {
            setDisplayingType(OrderScreen.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            onAttached();
        }
    }

    @Override
    public void onEntranceClicked() {
        setNeedToUseAnimation(true);
        OrderScreen screen = OrderScreen.ADDING_ENTRANCE;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
        onAttached();
        if (listener != null) {
            listener.onEntranceOpened();
        }
    }

    @Override
    public void onAuthorizationRequired(final String message) {
        if (listener != null) {
            // The error message goes to the listener's onAuthorizationRequired.
            listener.onAuthorizationRequired(message);
        }
    }

    /**
     * The subject is returned as is. Being a BehaviorSubject, it hands its latest item to each new
     * subscriber.
     */
    public io.reactivex.subjects.BehaviorSubject getHeightMeasureSubject() {
        return eventBus;
    }

    public void collapseCrewPanel() {
        if (auctionAmountView != null) {
            auctionAmountView.dismissInput();
        }
    }

    public void resetPassengerView() {
        if (crewTypeDetailsView != null) {
            crewTypeDetailsView.refresh();
        }
    }

    public void addCrewInfoView(final View view) {
        stateController.setOverlayView(view);
    }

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
     * Maps an OrderStep to the screen to show and runs onAttached once. NOTHING_SELECTED goes
     * through onCloseRequested, which picks the screen from the crew type. The requirements,
     * payment and pre-order cases run onAttached themselves and only then select their tab. The
     * other cases break to the shared onAttached at the end. A step without a case returns, with
     * only the animation flag changed.
     */
    @Override
    public void selectDisplayingType(final OrderStep type) {
        // Animation is on by default. Some cases below turn it off before onAttached, so their
        // panels appear at once.
        setNeedToUseAnimation(true);
        switch (type) {
            case NOTHING_SELECTED:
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
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                break;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                pagerView.onPagerShown();
                onAttached();
                paymentTabsView.setSelectedTab(0);
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                onAttached();
                paymentTabsView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;
            // The mode-dependent page is selected first, then page 1 is selected whenever the
            // pager exists, so page 1 is what remains selected.
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                pagerView.onPagerHidden();
                if (OrderController.getInstance().isMultiAddressEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().pagerMode);
                } else if (OrderController.getInstance().isPaymentEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().selectedPage);
                }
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
            // Returning from the work type, work time or special transport comment screens shows
            // the options without animation; any other route animates.
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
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
            // The code input and bonus steps both land on the payment options screen. Their own
            // panels open through onCodesRequested and onBonusSelected instead.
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
            default:
                return;
        }
        onAttached();
    }

    /**
     * Stops the subscriptions held by the bottom panel, the pager and the crew types panel, then
     * clears the shared CompositeDisposable, which ends the four data loader subscriptions.
     */
    public void releaseViews() {
        if (bottomView != null) {
            bottomView.clearSubscriptions();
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
        // The pre-screen is entered by moving the drag animator. showPreScreenContent runs when that
        // transition ends.
        dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN).startTransition(this::showPreScreenContent);
    }

    public void refreshCrewsView() {
        if (crewTypesView != null) {
            crewTypesView.refreshCrewTypes();
        }
    }

    /**
     * Writes isFirstLaunch, the flag that gates onCrewTypeClicked.
     */
    @Override
    public void setAutoDepartureEnabled(final boolean enabled) {
        isFirstLaunch = enabled;
    }

    public void startCrewTracking() {
        if (crewTypesView != null) {
            crewTypesView.subscribeToPreliminaryInfo();
        }
    }

    /**
     * Empties the crew types adapter and sets allowSelection false, which also switches the
     * footer's ready state in later allowClick calls.
     */
    public void stopRouteTracking() {
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
        setNeedToLoadRouteTransport(false);
    }

    public void resetBottomPanel() {
        // bottomView has no null check here, unlike the other helpers.
        bottomView.refreshFooterButton();
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    /**
     * isFeatureOn also decides between PRE_SCREEN and NOTHING_SELECTED in restoreState and
     * resetAllViews.
     */
    public boolean isIdleWithGps() {
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.NOTHING_SELECTED;
    }

    public boolean isPreScreenWithGps() {
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.PRE_SCREEN;
    }

    /**
     * Besides the two suggestion screens, this also covers the crew type, route, stops,
     * requirements and payment screens.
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

    /**
     * Also true whenever the drag animator sits at BOTTOM_POSITION, which moveMainToBottom sets
     * after collapsing for full-screen address search.
     */
    public boolean isSelectingAddress() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }

    public void notifyCurrentPageShown() {
        if (pagerView != null) {
            pagerView.notifyCurrentPageShown();
        }
    }

    public boolean isSelectingAddressState() {
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    public void removeCrewInfoView(final View view) {
        stateController.setHeaderView(view);
    }

    // Switches the menu into the bus selection layout
    public void showBusSelectedState() {
        // Builds the bus screen directly. The main container is emptied, the bottom container and
        // bottom panel shrink to the normal margin, the hidden additional group keeps a fixed
        // measured height, and crew types get at least their original height. hiddenContainer is
        // made transparent; onBusSelectionShown restores it 250 ms later, publishes the height and
        // tells the owner that a route was selected.
        if (crewTypesContainer.getVisibility() != VISIBLE) {
            crewTypesContainer.setVisibility(VISIBLE);
        }
        if (stateController.isCrewVisible() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        mainContainer.removeAllViews();
        ViewAnimationUtils.setWrapContentHeight(mainContainer);
        int margin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        ViewAnimationUtils.setViewHeight(bottomContainer, margin);
        ViewAnimationUtils.setViewHeight(bottomView, margin);
        bottomView.setVisibility(INVISIBLE);
        bottomView.getAdditionalGroup().setVisibility(GONE);
        bottomView.getAdditionalGroup().setAlpha(1f);
        bottomView.setButtonsVisible(false);
        int groupHeight = ViewAnimationUtils.measureHeight(bottomView.getAdditionalGroup());
        ViewAnimationUtils.setViewHeight(bottomView.getAdditionalGroup(), groupHeight);
        if (stateController.isCrewVisible()) {
            crewTypesView.animate().alpha(1f).setDuration(150L).start();
            int height = Math.max(ViewAnimationUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
            ViewAnimationUtils.setViewHeight(crewTypesView, height);
        }
        OrderScreen screen = OrderScreen.BUS_SELECTED;
        stateController.setState(screen);
        hiddenContainer.setAlpha(0f);
        crewTypesView.refreshCrewTypes();
        crewTypesView.postDelayed(this::onBusSelectionShown, 250L);
        dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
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
        isCrewSelecting = false;
        downAllowed = false;
        isFirstLayout = false;
    }

    /**
     * Back handling for the whole menu. Full-screen address search falls back to its suggestions.
     * Otherwise each panel's back handler is tried in a fixed order, and the first that returns
     * true consumes the press, so later panels are asked only when all earlier ones declined. The
     * stops, stop detail, amount and combined order panels are asked only while attached. Returns
     * false when nothing handled the press.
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
        } else if (superGroupView != null && superGroupView.handleBackPressed()) {
            return true;
        } else if (crewGroupDetailView != null && crewGroupDetailView.handleBackPress()) {
            return true;
        } else if (jaldaToRequestView != null && jaldaToRequestView.handleBack()) {
            return true;
        } else if (jaldaToMenuView != null && jaldaToMenuView.handleBackPress()) {
            return true;
        } else if (transportTypeView != null && transportTypeView.handleBackPress()) {
            return true;
        } else if (extraInfoView != null && extraInfoView.handleBackPress()) {
            return true;
        } else if (workTypesView != null && workTypesView.handleBack()) {
            return true;
        } else if (pagerView != null && pagerView.handleBackPressed()) {
            return true;
        } else if (requirementView != null && requirementView.handleBackPressed()) {
            return true;
        } else if (trackListView != null && trackListView.onBackPressed()) {
            AnalyticsTracker.getInstance().logSettingsEvent();
            return true;
        } else if (partnerWebView != null && partnerWebView.handleBack()) {
            return true;
        } else if (commentView != null && commentView.handleBackPress()
                && JaldaToRepository.getInstance().isUseDestinations()
                && OrderController.getInstance().isCommentEnabled()) {
            // The comment panel counts only with destinations and comments enabled. Its
            // handleBackPress runs first either way, so when those flags are off the press still
            // continues down the chain after the panel has handled it.
            return true;
        } else if (requirementsListView != null && requirementsListView.handleBackPress()) {
            return true;
        } else if (crewTypeDetailsView != null && crewTypeDetailsView.handleBack()) {
            return true;
        } else if (referralCodeView != null && referralCodeView.handleBackPressed()) {
            return true;
        } else if (bonusView != null && bonusView.handleBack()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.handleBackPress()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (addressDetailsView != null && addressDetailsView.handleBackPressed()) {
            return true;
        } else if (stopsMenuView != null && stopsMenuView.isAttachedToWindow() && stopsMenuView.handleBackPress()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            onAttached();
            return true;
        } else if (stopDetailView != null && stopDetailView.isAttachedToWindow() && stopDetailView.handleBackPress()) {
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
            setDisplayingType(OrderController.getInstance().isMultiAddressEnabled() ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
            onAttached();
            return true;
        } else if (combinedOrderView != null && combinedOrderView.isAttachedToWindow() && combinedOrderView.handleBackPressed()) {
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

    /**
     * Shared close path. onAddressesEdited, onConfirmationRequired, onClose and onSelectionChanged
     * follow the same steps with small differences: the animation flag, clearing the selected
     * crew, or the owner callback they send.
     */
    @Override
    public void onCloseRequested() {
        updateDisplayingTypeForCrewType();
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onAddressesEdited() {
        updateDisplayingTypeForCrewType();
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    /**
     * Unlike onCloseRequested, it animates and also drops the selected crew from the uncreated
     * order.
     */
    @Override
    public void onClose() {
        updateDisplayingTypeForCrewType();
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
            listener.onMenuShown();
        }
    }

    /**
     * Resizes without animation. For no type or a bus type, a bottom panel with height is
     * collapsed and the expanded height offset is added to the main container. For other types a
     * bottom panel of height 0 is shown again and the same offset is taken back. Example: main 300
     * with offset 80 becomes 380 on hide and 220 on show.
     */
    @Override
    public void onGroupSelected() {
        if (listener != null) {
            listener.onMenuHidden();
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (partnerWebView != null && type != null && type.isPartnerType()) {
            partnerWebView.setCrewType(type);
            if (addressesView != null) {
                addressesView.refreshDeparture();
            }
        }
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

    /**
     * Opens suggestions for a stop between departure and arrival. setDisplayingType first sets the
     * combo panel to ARRIVAL, and STOP then overrides it after onAttached. The bottom panel moves
     * to the address editor step.
     */
    @Override
    public void onIntermediateAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onStopsOpened();
        }
        bottomView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomView.onAttached();
    }

    @Override
    public void onRequestClose() {
        if (bottomView != null) {
            bottomView.onAttached();
        }
        if (paymentTabsView != null) {
            paymentTabsView.onAttached();
        }
        if (listener != null) {
            listener.onDialogClosed();
        }
    }

    /**
     * The request view returns -1 when there is no error. Any other value is a string resource
     * shown in a dialog, and the check fails.
     */
    @Override
    public boolean isJaldaToReady() {
        int messageRes = jaldaToRequestView.getErrorMessageRes();
        if (messageRes != -1) {
            showUnableToCancelDialog(messageRes);
        }
        return messageRes == -1;
    }

    public void refreshCurrentPage() {
        pagerView.refreshCurrentPage();
    }

    /**
     * Only a changed value is pushed to PaymentManager through onValueChanged; then the main
     * screen returns with its tabs and buttons.
     */
    @Override
    public void onAuctionConfirmed() {
        if (auctionAmountView != null && auctionAmountView.hasValueChanged()) {
            onValueChanged(auctionAmountView.getValue());
        }
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        onAttached();
    }

    public void closeCurrentScreen() {
        if (addressDetailsView != null) {
            if (addressDetailsView.isExpanded()) {
                addressDetailsView.collapse();
            } else {
                addressDetailsView.expand();
            }
        }
    }

    /**
     * Forwarded only when isActionAllowed, that is, while no animated transition or drag is under
     * way.
     */
    @Override
    public void onActionRequested() {
        if (listener != null && isActionAllowed()) {
            listener.onActionRequested();
        }
    }

    @Override
    public void onCodesRequested() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        onAttached();
    }

    /**
     * A null crew or an absent owner is ignored. A new guid and custom validation are set before
     * the crew is stored, then the main screen is rebuilt through the NOTHING_SELECTED step, which
     * keeps the stored crew.
     */
    @Override
    public void onCrewSelected(final CrewInfo crewInfo) {
        if (crewInfo != null && listener != null) {
            OrderController.getInstance().generateGuid();
            OrderController.getInstance().setNeedCustomValidate(true);
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(crewInfo);
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
            listener.onCrewTypeSelected();
        }
    }

    /**
     * Opens the combined order info only when a crew type exists and the manager marks it
     * selected.
     */
    @Override
    public void onCombinedOrderClick() {
        CrewTypeManager crewManager = CrewTypeManager.getInstance();
        if (crewManager.getSelectedCrewType() != null && crewManager.isCrewTypeSelected()) {
            setNeedToUseAnimation(true);
            OrderScreen screen = OrderScreen.COMBINED_INFO;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onAttached();
        }
    }

    @Override
    public void onConfirmationRequired() {
        updateDisplayingTypeForCrewType();
        setNeedToUseAnimation(true);
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    public void updatePresenter() {
        if (addressesView != null)
            addressesView.onAttached();
    }

    /**
     * Completes a drag that ended with the menu opened; it acts only after onDragStarted set
     * isCommentShown. Off the main screens, the panels dimmed by the drag fade back in over 150
     * ms, with extra steps for the crew type, route and invoice screens. On the main screen or
     * pre-screen the drag opens the address editor: the next panel comes from getViewToShow, its
     * height from calculateMenuHeight, and the animator moves to TOP_POSITION.
     */
    @Override
    public void onMenuOpened() {
        if (isCommentShown) {
            View nextView = getViewToShow();
            if (displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.PRE_SCREEN) {
                if (displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE) {
                    applyDefaultBackground();
                    // The overlay gets the default background and goes back to transparent 500 ms
                    // later.
                    new Handler().postDelayed(this::applyTransparentBackground, 500);
                    crewGroupDetailView.animate().alpha(1f).setDuration(150L).start();
                    bottomView.animate().alpha(1f).setDuration(150L).start();
                    mainContainer.animate().alpha(1f).setDuration(150L).start();
                    View mainContent = mainContainer.getChildAt(0);
                    if (mainContent != null && mainContent.getAlpha() < 1f) {
                        mainContent.animate().alpha(1f).setDuration(150L).start();
                    }
                } else if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                    setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                    showInContainer(R.id.main_view_container, nextView);
                    hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                    View mainContent = mainContainer.getChildAt(0);
                    if (mainContent != null && mainContent.getAlpha() < 1f) {
                        mainContent.animate().alpha(1f).setDuration(150L).start();
                    }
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
                    View mainContent = mainContainer.getChildAt(0);
                    if (mainContent != null && mainContent.getAlpha() < 1f) {
                        mainContent.animate().alpha(1f).setDuration(150L).start();
                    }
                    if (bottomView.getAlpha() < 1f) {
                        bottomView.animate().alpha(1f).setDuration(150L).start();
                    }
                    View crewTypesContent = crewTypesContainer.getChildAt(0);
                    if (displayingType == OrderScreen.SELECTING_CREW && crewTypesContent != null && crewTypesContent.getVisibility() == VISIBLE && crewTypesContent.getAlpha() < 1f) {
                        crewTypesContent.animate().alpha(1f).setDuration(150L).start();
                    }
                }
            } else {
                isCommentShown = false;
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                    showInContainer(R.id.main_view_container, nextView);
                } else {
                    View mainContent = mainContainer.getChildAt(0);
                    if (mainContent != null) {
                        mainContent.animate().alpha(1f).setDuration(150L).start();
                    }
                }
                // The bottom panel is subtracted only for the track list, which keeps the bottom
                // panel below it; the combo address panel gets the full height because the bottom
                // container is cleared for it just below.
                setMainContainerTargetHeight(nextView instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomView.getAdditionalGroup().setVisibility(GONE);
                if (nextView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                    bottomView.setBottomSeparatorVisible(true);
                    setMainContainerDraggingState(false);
                }
                bottomView.onAttached();
                crewTypesView.setAlpha(1f);
                bottomView.setAlpha(1f);
                hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                if (listener != null)
                    listener.onInvoiceCollapsed();
                // May switch to full departure or arrival search before the state controller takes
                // the screen.
                showSavedAddressSelection();
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
                stateController.setState(displayingType);
                setNeedToUseAnimation(true);
                isCrewSelecting = false;
                downAllowed = false;
            }
        }
        isFirstLayout = false;
    }

    /**
     * A pre-screen template was chosen. It becomes the destination of the uncreated order (a null
     * address or no order skips this), analytics are logged, and the animator moves to MAIN_SCREEN
     * with showNothingSelected at the end. The overlay is hidden right after the move starts.
     */
    @Override
    public void onAddressSelected(AddressBeforeCreating addressBeforeCreating, boolean hasPerformedActions) {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && addressBeforeCreating != null) {
            uncreatedOrder.setDestinationAddress(addressBeforeCreating);
        }
        if (hasPerformedActions)
            AnalyticsTracker.getInstance().logConnectionEvent();
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_pre_screen_template_click", bundle);
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(this::showNothingSelected);
        hiddenContainer.setVisibility(GONE);
    }

    /**
     * Registers one-shot layout listeners that measure the top panel, the main container and the
     * bottom container with UNSPECIFIED specs. The heights are stored in crewTabIndex,
     * lastStateIndex and bottomOffset, and each listener then calls updateBottomPadding. The
     * padding therefore settles when the last listener reports. The first listener is registered
     * on the crew types container's tree observer.
     */
    public void measureContainersOnLayout() {
        crewTypesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.topPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.topPanel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                MainMenuView.this.crewTabIndex = MainMenuView.this.topPanel.getMeasuredHeight();
                MainMenuView.this.updateBottomPadding();
            }
        });
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.mainContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                MainMenuView.this.lastStateIndex = MainMenuView.this.mainContainer.getMeasuredHeight();
                MainMenuView.this.updateBottomPadding();
            }
        });
        bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.bottomContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                MainMenuView.this.bottomOffset = MainMenuView.this.bottomContainer.getMeasuredHeight();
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

    /**
     * Called after full-screen search falls back to suggestions. When isExpanded is set, the main
     * content and bottom panel turn transparent and the editor opens at the end of an EXPANDED
     * move. Otherwise the screen becomes the editor with stops or the main screen without
     * animation, the heights wrap content, onAttached runs, and the animator moves to MAIN_SCREEN,
     * ending in restoreMainPosition.
     */
    public void updateExpandedState() {
        PropertyAnimator.EndListener actionAfterAnimation;
        MenuDragAnimator animator;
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

            if (OrderController.getInstance().isPaymentEnabled() && OrderController.getInstance().isSessionOk()) {
                ViewAnimationUtils.setWrapContentHeight(bottomView.getAdditionalGroup());
            }

            animator = dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            actionAfterAnimation = this::restoreMainPosition;
        }
        animator.startTransition(actionAfterAnimation);
    }

    /**
     * Marks a drag in progress in isCommentShown, which the end callbacks read, and paints the
     * overlay white. From the bottom, main or no position the combo panel is set to departure.
     */
    @Override
    public void onDragStarted() {
        isCommentShown = true;
        applyWhiteBackground();
        if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onArrivalEditRequested() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();

        if (listener != null) {
            listener.onComboAddressesOpened();
        }
    }

    /**
     * Only the invoice amount screen needs a positive amount; every other screen passes.
     */
    @Override
    public boolean isInvoiceAmountValid() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            return paymentAmountView.hasPositiveValue();
        }
        return true;
    }

    // A null index is ignored. Any index other than departure or arrival is treated as an
    // intermediate stop, and its value is stored through setEditedAddressPosition before the stop
    // is selected.
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (addressIndex != null) {
            if (addressIndex == AddressIndex.DEPARTURE) {
                onSelectionCleared();
            } else if (addressIndex == AddressIndex.ARRIVAL) {
                onAddressPlaceholderSelected();
            } else {
                OrderController.getInstance().setEditedAddressPosition(addressIndex.getValue());
                onIntermediateAddressSelected();
            }
        }
    }

    @Override
    public void onBonusChanged() {
        bottomView.refreshFooterButton();
    }

    @Override
    public void onClosed() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        onAttached();
    }

    @Override
    public void onRequirementsUpdated() {
        if (paymentTabsView != null) {
            paymentTabsView.onAttached();
        }
    }

    /**
     * Same toggle as the pre-order tab, for the payment options page. Opening it selects the page
     * without onAttached; a second tap returns to the main screen with onAttached.
     */
    @Override
    public void onPaymentTypeTabClick() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null && displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().selectedPage);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else if (pagerView != null ) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                onAttached();
            }
        }
    }

    /**
     * The crew group details are refreshed only outside the crew type, route and stops screens and
     * without destinations. Crew types are refreshed and reloaded, the footer is refreshed, and
     * the super group view is refreshed only in multi-address mode.
     */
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
            bottomView.refreshFooterButton();
        }
        if (crewTypesView != null) {
            crewTypesView.reloadCrewTypes();
        }
        if (superGroupView != null && OrderController.getInstance().isMultiAddressEnabled()) {
            superGroupView.onAttached();
        }
    }

    /**
     * The owner validates its input first; only then does the invoice amount screen open.
     */
    @Override
    public void onAddFundsRequested() {
        if (listener != null && listener.isInputValid()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            onAttached();
        }
    }

    /**
     * Outside multi-address mode the reset is handled as a back press of the hosting activity,
     * when the context is an AppCompatActivity.
     */
    @Override
    public void onAmountReset() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            onAttached();
        } else {
            Context context = getContext();
            if (context instanceof AppCompatActivity)
                ((AppCompatActivity) context).onBackPressed();
        }
    }

    public void pauseCurrentPage() {
        if (pagerView != null) {
            pagerView.pauseCurrentPage();
        }
    }

    /**
     * On the bus screen a new type sends the menu back to NOTHING_SELECTED, with the list reloaded
     * before onAttached. Elsewhere only a non-null type is applied.
     */
    public void setCrewType(CrewType type) {
        // crewTypesView is dereferenced here before the null check below, so it must already
        // exist when this method is called.
        crewTypesView.setNeedToUpdateList(true);
        if (displayingType == OrderScreen.BUS_SELECTED) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            crewTypesView.onAttached();
            crewTypesView.setCrewType(type);
            onAttached();
        } else if (crewTypesView != null && type != null) {
            crewTypesView.setCrewType(type);
        }
    }

    /**
     * Returns to where the bonus screen was opened from: the main screen when
     * bonusOpenedFromMainScreen is set, otherwise payment options. onBonusRequested clears the
     * flag before opening.
     */
    @Override
    public void onBonusConfirmed() {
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
        onCommentConfirmed();
    }

    public void clearInvoiceAmount() {
        if (paymentAmountView != null)
            paymentAmountView.clearAmount();
    }

    @Override
    public void onCityInfoReceived(CityInfo cityInfo) {
    }

    /**
     * Full reset that runs only when GarlaVexManager has a selected entry. It sets the pager mode,
     * refreshes the panels and clears the stored height tags. It rebuilds the crew types panel
     * when crew types can be shown and its container is empty, or empties the container otherwise.
     * The first screen follows isFeatureOn, and the panels are measured again without animation
     * before onAttached.
     */
    public void resetAllViews() {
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
            if (OrderController.getInstance().isFeatureOn()) {
                setDisplayingType(OrderScreen.PRE_SCREEN);
                ViewAnimationUtils.setWrapContentHeight(mainContainer);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            // The tags were cleared above, so both measure methods attach their panel and record
            // its height again.
            measureCrewTypesView();
            measureBottomView();
            setNeedToUseAnimation(false);
            resetHeightOverrides();
            measureContainersOnLayout();
            onAttached();
        }
    }

    /**
     * The bottom panel (tabs and footer button) follows the screen. OrderStep names the same
     * screens as OrderScreen; a screen without a step of the same name leaves the panel as it is.
     */
    private void setTabsAndButtonDisplayingType(OrderScreen screen) {
        if (screen == null || bottomView == null) return;
        try {
            bottomView.setDisplayingType(OrderStep.valueOf(screen.name()));
        } catch (IllegalArgumentException e) {
            // No step of that name.
        }
    }

    /**
     * The only writer of displayingType; a null screen is ignored. The old screen becomes
     * previousDisplayingType, so after two calls in a row the first target is the previous one.
     * Address screens also set the saved-address focus and the combo panel side, the bottom panel
     * follows by name, the overlay click is rebound and the owner is told. No opener runs here;
     * callers follow with onAttached.
     */
    public void setDisplayingType(OrderScreen displayingType) {
        if (displayingType != null) {
            previousDisplayingType = this.displayingType;
            this.displayingType = displayingType;

            if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.ARRIVAL);
            } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(displayingType);
            setTabsAndButtonDisplayingType(displayingType);
            if (hiddenContainer != null) {
                hiddenContainer.setOnClickListener(createClickListener(this.displayingType));
            }
            if (listener != null) {
                listener.onScreenChanged(displayingType);
            }
        }
    }

    /**
     * Opens the arrival suggestions. onAddPressed and onAddressIndexSelected(ARRIVAL) come here
     * too.
     */
    @Override
    public void onAddressPlaceholderSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onAttached();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        if (listener != null) {
            listener.onComboAddressesOpened();
        }
    }

    @Override
    public void onMapOpened() {
        FavoriteActivity.start(getContext());
    }

    /**
     * The owner receives the bottom panel unless the previous screen was the bus, crew type, route
     * or stops screen.
     */
    public void onOrderReady() {
        if (listener != null) {
            if (previousDisplayingType != OrderScreen.BUS_SELECTED &&
                    previousDisplayingType != OrderScreen.SELECTING_CREW_TYPE &&
                    previousDisplayingType != OrderScreen.SELECTING_ROUTE &&
                    previousDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                listener.onTabsAndButtonViewReady(bottomView);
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

    /**
     * Cancel in the phone error dialog: the phone and passenger name are dropped, and the
     * requirements page opens.
     */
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
            pagerView.setSelectedPage(pagerView.getPagerAdapter().selectedPage);
        }
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            updateCrewTypesHeight();
            if (paymentTabsView != null) {
                paymentTabsView.onAttached();
            }
        }
        if (listener != null) {
            listener.onPaymentMenuReloaded();
        }
    }

    public void dismissPreOrderSelection() {
        pagerView.dismissPreOrderSelection();
    }

    public void refreshCommentView() {
        commentView.onAttached();
    }

    @Override
    public void onPhoneConfirmed() {
        onDone();
    }

    /**
     * Checks the phone to dial. An empty value clears it and a valid number is stored; both then
     * go on to the requirements page. An invalid number shows a dialog that cannot be dismissed:
     * its first button refreshes the comment panel and its cancel drops the phone. The screen
     * stays until one of them is chosen.
     */
    @Override
    public void onDone() {
        String phoneToDial = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phoneToDial)) {
            OrderController.getInstance().setPhoneToDial(null);
        } else if (AuthProvider.getInstance().isPhoneRegexpValid(phoneToDial)) {
            OrderController.getInstance().setPhoneToDial(phoneToDial);
        } else {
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

    /**
     * Same toggle for the requirements page in multi-address mode.
     */
    @Override
    public void onRequirementsTabClick() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null && displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().firstPageFlag);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else if (pagerView != null) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                onAttached();
            }
        }
    }

    /**
     * Marks the three heights as unmeasured and registers new layout listeners. Until they report,
     * updateBottomPadding keeps the previous padding on the screens that need those heights.
     */
    public void resetHeightOverrides() {
        lastStateIndex = -1;
        crewTabIndex = -1;
        bottomOffset = -1;
        measureContainersOnLayout();
    }

    /**
     * Main container share of the collapsed menu height: 120 dp in partner mode and 60 dp
     * otherwise, converted to pixels.
     */
    private int getMainContainerHeight(){
        return DisplayUtils.dpToPxInt(OrderController.getInstance().isPartnerMode() ? 120 : 60);
    }

    /**
     * Height available below the status bar and small header. Example: 2000 − 60 − 112 = 1828
     * pixels.
     */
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

    /**
     * Completes a drag that ended with the menu closed, or a click on the overlay. While
     * isCommentShown is set, the address panels commit without finish events, an empty destination
     * clears the track and the overlay is emptied. The main screen is then rebuilt: the bus layout
     * when crew reselection is needed, otherwise the addresses, crew types and bottom panels,
     * restored according to the previous screen.
     */
    @Override
    public void onMenuClosed() {

        if (isCommentShown) {

            isCommentShown = false;

            ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomView);

            boolean isPaymentEnabled = OrderController.getInstance().isPaymentEnabled();
            boolean isMultiAddressMode = OrderController.getInstance().isMultiAddressEnabled();
            boolean isCrewReselectionNeeded = CrewTypeManager.getInstance().isReselectionNeeded();

            if (comboAddressesView != null) {
                // Finish events are turned off around commitAddressText and handleBackPressed, so
                // these calls send no finish event to this view.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitAddressText();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (addressDetailsView != null) {
                addressDetailsView.setCanSendFinishViewEvent(false);
                addressDetailsView.handleBackPressed();
                addressDetailsView.setCanSendFinishViewEvent(true);
            }

            if (OrderController.getInstance().isDestinationEmpty()) {
                OrderController.getInstance().clearTrack();
            }

            if (bottomView != null) {
                bottomView.setPreScreenBackground(false);
                if (isPaymentEnabled) {
                    bottomView.setBottomSeparatorVisible(false);
                }
            }

            ViewAnimationUtils.setWrapContentHeight(mainContainer);
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomContainer);

            crewTypesView.adjustRootHeight();
            // The drag animator's collapsed and expanded heights are recomputed 250 ms later.
            crewTypesView.postDelayed(this::refreshDragAnimator, 250);

            hiddenContainer.removeAllViews();
            hiddenContainer.setVisibility(GONE);
            tabLayout.setVisibility(GONE);

            // The bus layout path returns from the whole method. The final MAIN_SCREEN state, the
            // height reset and the height publish below are all skipped on this path.
            if (isCrewReselectionNeeded) {
                showBusSelectedState();
                hideDraggableContainerAnchor();

                int contentPadding = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);

                ViewAnimationUtils.setViewHeight(mainContainer, contentPadding);
                showInContainer(R.id.bottom_view_container, bottomView);
                if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }

                return;
            }

            resetTabsDisplayingType();
            hideDraggableContainer();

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

                int paymentHeight = ViewAnimationUtils.measureHeight(bottomView.getAdditionalGroup());
                ViewAnimationUtils.setViewHeight(bottomView.getAdditionalGroup(), paymentHeight);
                bottomView.getBottomSeparator().setTag(null);

                bottomView.setBottomSeparatorVisible(false);
            }

            if (isMultiAddressMode) {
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

                    if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimationUtils.setWrapContentHeight(paymentTabsView);
                    }
                }
            }

            if (stateController.isCrewVisible() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!stateController.isCrewVisible() && isMultiAddressMode) {
                crewTypesContainer.removeAllViews();
            }


            if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }

            mainContainer.setVisibility(VISIBLE);
            crewTypesView.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);

            bottomView.onAttached();
            bottomView.onAttached();

            if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION) {
                showInContainer(R.id.main_view_container, addressesView);
            }

            setMainContainerDraggingState(true);
            stateController.setState(displayingType);

            if (listener != null) {
                listener.onEditFinished();
                listener.onInvoiceCollapsed();
                listener.onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            isCrewSelecting = false;
            downAllowed = false;

            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);

            resetHeightOverrides();
        }

        // Without a pending drag only these steps run: the height measurements restart and the
        // total menu height is published.
        resetHeightOverrides();
        publishMenuHeight();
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

    /**
     * Remembers the current screen, cancels running animator moves and collapses.
     * onCollapseFinished marks the menu collapsed and tells the owner. expand brings the
     * remembered screen back through restoreDisplayingType.
     */
    public void collapse() {
        previousState = displayingType;

        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).startTransition(this::onCollapseFinished);
    }

    public void expand() {
        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).startTransition(this::restoreDisplayingType);
    }

    @Override
    public void onPartnerSiteOpen() {
        if (partnerWebView != null) {
            partnerWebView.openPartnerSite();
        }
    }

    @Override
    public void onShowMiddleScreen() {
        if (listener != null) {
            listener.onListRefreshed();
        }
    }

    @Override
    public void onRefresh() {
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
                return pagerView.getPagerAdapter().firstPageFlag;
            }
            if (!RequirementsRepository.getInstance().hasRequirements() && !OrderController.getInstance().isCommentEnabled()
                    && !OrderController.getInstance().isPhoneAllowed()) {
                return pagerView.getPagerAdapter().selectedPage;
            }
            return pagerView.getPagerAdapter().firstPageFlag;
        }
        return pagerView.getPagerAdapter().firstPageFlag;
    }

    /**
     * The flag is sent as the string "true" or "false"; a null or empty list counts as false.
     */
    private Bundle getRequirementsEventBundle() {

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<?> requirements = RequirementsRepository.getInstance().getRequirementsFor(crewType, true, true);

        Bundle eventBundle = new Bundle();
        eventBundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");

        return eventBundle;
    }

    /**
     * Collapsed menu height: the main share (60 or 120 dp) plus the crew types panel while visible
     * plus the bottom panel. Example: 150 + 200 + 90 = 440 pixels, or 240 with crew hidden.
     */
    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        return (stateController.isCrewVisible()
                ? mainContainerHeight + ViewAnimationUtils.measureHeight(crewTypesView)
                : mainContainerHeight) + ViewAnimationUtils.measureHeight(bottomView);
    }

    /**
     * Panel for the expanded menu: the pager on its first page for the invoice amount, the track
     * list when the order has stops, and otherwise the combo address panel. In the invoice case it
     * also selects that page as a side effect.
     */
    private View getViewToShow() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().firstPageFlag);
            return pagerView;
        }
        if (OrderController.getInstance().hasStops()) {
            return trackListView;
        }
        return comboAddressesView;
    }

    /**
     * Fixes the main container's layout height in pixels and requests a layout. The argument
     * becomes withBottomView in calculateMenuHeight.
     */
    private void setMainContainerTargetHeight(boolean isStopsMode) {
        int height = calculateMenuHeight(isStopsMode);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        layoutParams.height = height;
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.requestLayout();
    }

    /**
     * Sums the current measured heights of the panels attached to a window, plus the main
     * container; detached panels count as 0. getMenuHeight measures the same set afresh through
     * ViewAnimationUtils instead.
     */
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
            bottomView.setFooterButtonEnabled(isEnabled);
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

    /**
     * MainMenuListener extends RouteDrawer, so the one object fills both fields.
     */
    public void setListener(MainMenuListener listener) {
        this.listener = listener;
        this.routeDrawer = listener;
    }

    /**
     * Passes the flag to the main container's setInterceptable. Screens whose panels handle their
     * own scrolling turn it off.
     */
    @Override
    public void setMainContainerDraggingState(boolean isDragged) {
        mainContainer.setInterceptable(isDragged);
    }

    /**
     * Only writes allowSelection.
     */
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

        /**
         * The outer view's CompositeDisposable, passed in so that releaseViews ends these
         * subscriptions.
         */
        final io.reactivex.disposables.CompositeDisposable disposables;

        public MainMenuDataLoader(io.reactivex.disposables.CompositeDisposable compositeDisposable) {
            disposables = compositeDisposable;
        }

        /**
         * Static entry points that forward to the loader's private methods.
         */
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

        /**
         * Listens to the session loader's request status. Only true events pass the filter; they
         * move to the Android main thread and refresh the pager's current page. An error is
         * logged, and in RxJava it ends the subscription.
         */
        private void loadRequirements(MainMenuPagerView pagerView) {

            io.reactivex.disposables.Disposable disposable = ((io.reactivex.Observable<Boolean>) SessionDataLoader.getInstance().getRequestStatusSubject())
                    .filter(MainMenuDataLoader::toBoolean)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnRequirements(pagerView, event),
                            error -> logRequirementsError(error)
                    );

            disposables.add(disposable);
        }

        /**
         * Same pattern on the session loader's loaded subject.
         */
        private void loadCrewTypes(MainMenuPagerView pagerView) {

            io.reactivex.disposables.Disposable disposable = ((io.reactivex.Observable<Boolean>) SessionDataLoader.getInstance().getLoadedSubject())
                    .filter(MainMenuDataLoader::isValid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnCrewTypes(pagerView, event),
                            error -> logCrewTypesError(error)
                    );

            disposables.add(disposable);
        }

        /**
         * Passes only customization whose cached data is valid, then refreshes the pager's current
         * page.
         */
        private void loadCustomization(MainMenuPagerView pagerView) {

            io.reactivex.disposables.Disposable disposable = ((io.reactivex.Observable<Customization>) CustomizationManager.getInstance().getCacheStatus())
                    .filter(CacheableData::isCachedDataValid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            event -> refreshPagerOnCustomization(pagerView, event),
                            error -> logCustomizationError(error)
                    );

            disposables.add(disposable);
        }

        /**
         * Refreshes the client info once. ignoreElement drops the value, so only completion
         * matters. On completion the pager, the bottom panel and the two views passed as
         * paymentTabsView and preOrderView are refreshed on the main thread.
         */
        private void loadAll(MainMenuPagerView pagerView, MainMenuView2 bottomView, MenuSelectCrewTypeView paymentTabsView, PaymentTabsView preOrderView) {

            io.reactivex.disposables.Disposable disposable = ClientInfoRepository.getInstance().refreshClientInfo()
                    .ignoreElement()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> refreshAllViews(pagerView, bottomView, paymentTabsView, preOrderView),
                            error -> logError(error)
                    );

            disposables.add(disposable);
        }

        private static boolean toBoolean(Boolean needUpdate) {

            return needUpdate;

        }

        /**
         * The event's value is not read; any event that passed the filter refreshes the page.
         */
        private static void refreshPagerOnRequirements(MainMenuPagerView pagerView, Boolean needUpdate) {

            if (pagerView != null) {
                pagerView.refreshCurrentPage();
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
                pagerView.refreshCurrentPage();
            }

        }

        private static void logCrewTypesError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshPagerOnCustomization(MainMenuPagerView pagerView, Customization result) {

            if (pagerView != null) {
                pagerView.refreshCurrentPage();
            }

        }

        private static void logCustomizationError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshAllViews(MainMenuPagerView pagerView, MainMenuView2 bottomView, MenuSelectCrewTypeView paymentTabsView, PaymentTabsView preOrderView) {

            if (pagerView != null) {
                pagerView.refreshCurrentPage();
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

    private void attachCrewTypesView() {
        showInContainer(R.id.crew_types_view_container, crewTypesView);
    }

    private void attachBottomView() {
        showInContainer(R.id.bottom_view_container, bottomView);
    }

    // The edit mode of the addresses ends: the owner hears that editing is finished.
    private void onAddressesEditClosed() {
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    private void updateBottomButtons() {
        if (bottomView != null) {
            bottomView.onAttached();
        }
    }

    // The payment tabs belong to the pager pages; they are hidden on every other screen.
    private void updateTabsVisibility() {
        paymentTabsView.setVisibility(isViewInContainer(R.id.main_view_container, pagerView) ? VISIBLE : GONE);
    }

    private boolean isRequirementsMode() {
        return displayingType == OrderScreen.SELECTING_REQUIREMENTS;
    }

    /**
     * The default end step runs before the caller's listener, so the listener sees the published
     * height.
     */
    private void handleAnimationEnd(PropertyAnimator.EndListener endListener) {
        handleDefaultAnimationEnd();
        endListener.onEnd();
    }

    // After a transition the menu has its final size: the height is published and reported.
    private void handleDefaultAnimationEnd() {
        // isMenuAnimating was set by prepareTransition; clearing it lets isActionAllowed pass
        // again.
        isMenuAnimating = false;
        publishMenuHeight();
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }
    }

    /**
     * The pre-screen layout is chosen once at construction, from whether special transport
     * destinations are used.
     */
    private void initPreScreen() {
        preScreenView.setDisplayType(JaldaToRepository.getInstance().isUseDestinations()
                ? MenuPreScreenView.DisplayType.CAN_USE_DESTINATION
                : MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
    }

    /**
     * The pager forwards its payment options, pre-order, requirements and requirements list
     * callbacks to this view.
     */
    private void initPagerView() {
        pagerView = new MainMenuPagerView(getContext());
        pagerView.setListener(this);
        pagerView.setPaymentOptionsListener(this);
        pagerView.setPreOrderListener(this);
        pagerView.setRequirementsListener(this);
        pagerView.setRequirementsListListener(this);
    }

    private void initPaymentTabsView() {
        paymentTabsView = new PaymentTabsView(getContext());
        paymentTabsView.setListener(this);
    }

    // Touches on the main container drive the menu drag; the event then goes on to the content.
    private void initTouchListeners() {
        // The listener always returns true, so the main container consumes each touch, and
        // dispatchMainTouch hands the event on to the content.
        mainContainer.setOnTouchListener((view, event) -> {
            if (isTouchEnabled && dragAnimator != null) {
                dragAnimator.onTouchEvent(createMenuTouchEvent(event), this);
            }
            dispatchMainTouch(event);
            return true;
        });
        draggableContainerAnchor.setOnTouchListener((view, event) -> {
            dispatchDraggableTouch(event);
            return true;
        });
    }

    /**
     * isReady requires dragAnimator, so onAttached does nothing until this has run. The drag
     * animator moves the main, crew types and bottom containers and starts bound to the main
     * container.
     */
    private void initDraggableContainer() {
        hiddenContainer = draggableContainer;
        topPanel = topContainer;
        bottomPanel = bottomContainer;
        animationQueueRunner = new AnimationQueueRunner();
        dragAnimator = new MenuDragAnimator(mainContainer, crewTypesContainer, bottomContainer, getContext());
        dragAnimator.bindChildView(mainContainer);
        menuStateController = new MainMenuStateController();
        crewPanelState = new CrewPanelState();
        ordersPanelState = new OrdersPanelState();
    }

    /**
     * Starts three subscriptions (request status, crew types loaded, customization); initObservers
     * later adds the client info refresh. All four share disposables.
     */
    private void subscribeToUpdates() {
        MainMenuDataLoader loader = new MainMenuDataLoader(disposables);
        MainMenuDataLoader.subscribeRequirements(loader, pagerView);
        MainMenuDataLoader.subscribeCrewTypes(loader, pagerView);
        MainMenuDataLoader.subscribeCustomization(loader, pagerView);
    }

    private void initObservers() {
        MainMenuDataLoader.subscribeAll(new MainMenuDataLoader(disposables), pagerView, bottomView, crewTypesView, paymentTabsView);
    }

    // Each panel's back button closes that panel.
    private void initBackClickListeners() {
        bindBackClick(partnerWebView, this::onPartnerWebBackClick);
        bindBackClick(crewTypeDetailsView, this::onCrewTypeDetailsBackClick);
        bindBackClick(referralCodeView, this::onReferralCodeBackClick);
        bindBackClick(bonusView, this::onBonusBackClick);
        bindBackClick(addressDetailsView, this::onAddressDetailsBackClick);
        bindBackClick(paymentAmountView, this::onPaymentAmountBackClick);
        bindBackClick(pagerView, this::onPagerBackClick);
        bindBackClick(auctionAmountView, this::onAuctionAmountBackClick);
        bindBackClick(stopsMenuView, this::onStopsBackClick);
        bindBackClick(stopDetailView, this::onStopDetailBackClick);
        bindBackClick(combinedOrderView, this::onCombinedOrderBackClick);
        bindBackClick(comboAddressesView, this::onComboAddressesBackClick);
        bindBackClick(jaldaToRequestView, this::onJaldaToRequestBackClick);
        bindBackClick(jaldaToMenuView, this::onJaldaToMenuBackClick);
        bindBackClick(transportTypeView, this::onTransportTypeBackClick);
        bindBackClick(commentView, this::onCommentBackClick);
        bindBackClick(workTypesView, this::onWorkTypesBackClick);
    }

    /**
     * Looks up the back button by id inside the panel; a panel without one keeps no handler.
     */
    private static void bindBackClick(View panel, View.OnClickListener listener) {
        View backButton = panel.findViewById(R.id.menu_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(listener);
        }
    }

    // The first screen follows the same rule as resetAllViews: the pre-screen when the feature is on.
    private void restoreState() {
        // needToRestoreState is false and displayingType null during construction, so the first
        // screen is always chosen here. isInitialized is set before onAttached so that this call
        // passes isReady.
        if (!needToRestoreState || displayingType == null) {
            setDisplayingType(OrderController.getInstance().isFeatureOn() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
        }
        needToRestoreState = false;
        isInitialized = true;
        setNeedToUseAnimation(false);
        onAttached();
    }

    /**
     * The footer button is ready only while allowSelection is true.
     */
    private void allowClick() {
        if (bottomView != null) {
            bottomView.setFooterReady(allowSelection);
        }
    }

    // The order itself is sent by the owner of the menu.
    private void submitOrder() {
        if (listener != null) {
            listener.onOrderRequested();
        }
    }

    /**
     * Remembers the height and forwards it to the owner.
     */
    private void setTabPosition(int height) {
        lastMenuHeight = height;
        if (listener != null) {
            listener.onMenuHeightChanged(height);
        }
    }

    // Shows the addresses panel on the main screen when no other panel fills the main container.
    private void createOrderView() {
        if (displayingType == OrderScreen.NOTHING_SELECTED && mainContainer.getChildCount() == 0) {
            showInContainer(R.id.main_view_container, addressesView);
        }
    }

    // Same rule as resetAllViews: the crew types panel is created when crew types can be shown
    // and its container is empty.
    private void createCrewTypesView() {
        if (stateController.isCrewVisible() && crewTypesContainer.getChildCount() == 0) {
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
    }

    private boolean isReady() {
        return isInitialized && stateController != null && dragAnimator != null;
    }

    private void updateCrewTypesVisibility() {
        crewTypesContainer.setVisibility(stateController.isCrewVisible() ? VISIBLE : GONE);
    }

    /**
     * Shows the panels of the current screen. Each screen has one opener; the openers skip the
     * work when their view is already in the main container.
     */
    private void updateDisplayingState() {
        if (displayingType == null) {
            return;
        }
        // The state controller is given the new screen before the opener builds its queues.
        stateController.setState(displayingType);
        switch (displayingType) {
            case PRE_SCREEN: MainMenuStateController.accessOpenPreScreen(menuStateController); break;
            case SELECTING_DEPARTURE_ADDRESS: MainMenuStateController.accessOpenDepartureAddress(menuStateController); break;
            case SELECTING_ARRIVAL_ADDRESS: MainMenuStateController.accessOpenArrivalAddress(menuStateController); break;
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_FROM_SUGGESTED: MainMenuStateController.accessOpenComboAddresses(menuStateController); break;
            case EDITING_ALL_ADDRESS: menuStateController.showAllAddressesEditor(); break;
            case SELECTING_CREW_TYPE: MainMenuStateController.accessOpenCrewTypes(menuStateController); break;
            case SELECTING_REQUIREMENTS: MainMenuStateController.accessOpenRequirements(menuStateController); break;
            case SELECTING_PRE_ORDER_TIME: MainMenuStateController.accessOpenPreOrderTime(menuStateController); break;
            case SELECTING_PAYMENT_OPTIONS: MainMenuStateController.accessOpenPaymentOptions(menuStateController); break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS: StateTransitions.accessOpenJaldaToOptions(stateTransitions); break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT: StateTransitions.accessOpenAvailableJaldaTo(stateTransitions); break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: StateTransitions.accessOpenCommentView(stateTransitions); break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME: StateTransitions.accessOpenJaldaToWorkTime(stateTransitions); break;
            case ADDING_SPECIAL_TRANSPORT: StateTransitions.accessOpenAddingJaldaTo(stateTransitions); break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE: StateTransitions.accessOpenWorkTypes(stateTransitions); break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS: StateTransitions.accessOpenRequirementsList(stateTransitions); break;
            // The comment and stop list openers take a screen and a view argument. The comment
            // panel is shown inside the requirement container, while the stop list opener ignores
            // both arguments.
            case ADDING_COMMENT: MainMenuStateController.accessOpenAddressDetails(menuStateController, displayingType, commentView); break;
            case ADDING_PHONE: MainMenuStateController.accessOpenPhoneToDial(menuStateController); break;
            case SELECTING_CREW: MainMenuStateController.accessOpenCrewSelector(menuStateController); break;
            // The partner, frame partner, become-driver and offer screens all end in the partner
            // web page; each opener sets its work mode first.
            case PARTNER: menuStateController.showPartnerTransition(); break;
            case FRAME_PARTNER: menuStateController.showFramePartner(); break;
            case BECOME_DRIVER: menuStateController.showBecomeDriver(); break;
            case OFFER: menuStateController.showOfferSite(); break;
            case CODE_INPUT: MainMenuStateController.accessOpenCodeInput(menuStateController); break;
            case BONUS_SELECT: MainMenuStateController.accessOpenBonus(menuStateController); break;
            case NOTHING_SELECTED: MainMenuStateController.accessOpenNothingSelected(menuStateController); break;
            case ADDING_ENTRANCE: menuStateController.showEntrance(); break;
            case BUS_SELECTED: menuStateController.showBusSelected(); break;
            case INVOICE_AMOUNT: menuStateController.showInvoiceAmount(); break;
            case AUCTION: MainMenuStateController.accessOpenAuction(menuStateController); break;
            case SELECTING_ROUTE: menuStateController.showRouteTransition(); break;
            case SHOW_STOPS_LIST: MainMenuStateController.accessOpenStopDetails(menuStateController, displayingType, stopDetailView); break;
            case COMBINED_INFO: menuStateController.showCombinedInfo(); break;
        }
    }

    // The pager indicator belongs to the crew group and stops pages; other screens hide it.
    private void updateIndicatorVisibility() {
        // The indicator is only hidden here; showing it is left to the openers and their end
        // callbacks.
        indicatorVisible = displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SHOW_STOPS_LIST
                || displayingType == OrderScreen.ADDING_SPECIAL_TRANSPORT;
        if (!indicatorVisible) {
            setIndicatorVisibility(GONE);
        }
    }

    /**
     * The bottom container is hidden only on the pre-screen while the bottom panel is not in it;
     * otherwise it is visible.
     */
    private void updateBottomViewVisibility() {
        isBottomViewShown = isViewInContainer(R.id.bottom_view_container, bottomView);
        bottomContainer.setVisibility(displayingType == OrderScreen.PRE_SCREEN && !isBottomViewShown ? GONE : VISIBLE);
    }

    private void refreshChildViews() {
        bottomView.onAttached();
        paymentTabsView.onAttached();
        updateTabsVisibility();
    }

    /**
     * Posts the default end step so that the height is published after the pending layout.
     */
    private void notifyHeightWhenLaidOut() {
        allMenuContainer.post(this::handleDefaultAnimationEnd);
    }

    // A bus crew type shows the stops of its route.
    private void loadCrewTypeRoutes() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && type.isBusType() && RouteRepository.getInstance().isAvailable()) {
            stopsMenuView.setCurrentRoute(RouteRepository.getInstance().getRouteById(type.getCrewTypeId()));
        }
    }

    // The pre-screen departure click collapses the menu and opens the departure search.
    private void showSearchTab() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        onAttached();
    }

    private void onBusSelectionShown() {
        hiddenContainer.setAlpha(1f);
        publishMenuHeight();
        if (listener != null) {
            listener.onRouteSelected();
        }
    }

    private void showUnableToCancelDialog(int messageRes) {
        if (getContext() instanceof AppCompatActivity) {
            new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(messageRes)
                    .setButton1(R.string.app_ok, null)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
    }

    // No action is taken while the menu is moving between screens.
    private boolean isActionAllowed() {
        return !isMenuAnimating && !isDragging;
    }

    /**
     * Overlay backgrounds: the overlay color while reopening crew screens in onMenuOpened,
     * transparent 500 ms later, and white while a drag runs.
     */
    private void applyDefaultBackground() {
        hiddenContainer.setBackgroundResource(R.color.main_menu_overlay_background);
    }

    private void applyTransparentBackground() {
        hiddenContainer.setBackgroundResource(android.R.color.transparent);
    }

    private void applyWhiteBackground() {
        hiddenContainer.setBackgroundResource(R.color.white);
    }

    /**
     * End step of expanding: opens the full address editor with animation and tells the owner the
     * menu expanded.
     */
    private void showAllAddressEditing() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        onAttached();
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    private void restoreMainPosition() {
        dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
        if (listener != null) {
            listener.updateMapPadding();
        }
    }

    /**
     * FAST pager mode in fast order mode, FULL otherwise.
     */
    private void setWorkModeFromSettings() {
        pagerView.setWorkMode(OrderController.getInstance().isFastMode()
                ? MainMenuPagerView.PagerMode.FAST : MainMenuPagerView.PagerMode.FULL);
    }

    // The combined address view follows the address being picked.
    private void setSelectedAddressType(OrderScreen screen) {
        if (screen == OrderScreen.SELECTING_DEPARTURE_ADDRESS || screen == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        } else if (screen == OrderScreen.SELECTING_ARRIVAL_ADDRESS || screen == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
    }

    // A click on the dimmed area closes the expanded editor, while the screen it was built for is
    // still shown.
    private View.OnClickListener createClickListener(OrderScreen screen) {
        // The screen is captured when the listener is built, so a click after the screen changed
        // does nothing. setDisplayingType builds a fresh listener for each new screen.
        return view -> {
            if (displayingType == screen) {
                onMenuClosed();
            }
        };
    }

    /**
     * Clearing the tag first forces updateCrewTypesHeightTag to measure again.
     */
    private void updateCrewTypesHeight() {
        crewTypesView.setTag(null);
        updateCrewTypesHeightTag();
    }

    private void refreshDragAnimator() {
        dragAnimator.setCollapsedHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        dragAnimator.bindChildView(mainContainer);
    }

    private void resetTabsDisplayingType() {
        setTabsAndButtonDisplayingType(displayingType);
    }

    private void onCollapseFinished() {
        isMenuCollapsed = true;
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    // The screen saved by collapse() comes back once the menu is expanded again.
    private void restoreDisplayingType() {
        isMenuCollapsed = false;
        if (previousState != null) {
            setDisplayingType(previousState);
        }
        onAttached();
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    // Every transition starts from the screen that was shown before it.
    private void prepareTransition() {
        // isMenuAnimating follows the animation flag, so only animated transitions block
        // isActionAllowed, until handleDefaultAnimationEnd clears it.
        previousState = previousDisplayingType;
        isMenuAnimating = getNeedToUseAnimation();
        hideKeyboard(this);
    }

    /**
     * Applies the current screen's step to the bottom panel and refreshes it. Openers call it from
     * inside animation steps, after displayingType has already changed.
     */
    private void updateBottomPanel() {
        setTabsAndButtonDisplayingType(displayingType);
        bottomView.onAttached();
    }

    // The top container is shown before the buttons group fades in over it.
    private void prepareTopContainer() {
        topContainer.setAlpha(1f);
        topContainer.setVisibility(VISIBLE);
    }

    // The map buttons are hidden while a panel opens over the menu.
    private void hideMainControls() {
        prepareTopContainer();
        if (listener != null) {
            listener.setMenuButtonVisible(false);
            listener.setLocationButtonVisible(false);
        }
    }

    private void resetCrewPanels() {
        isCrewSelecting = false;
        crewGroupShown = false;
        setIndicatorVisibility(GONE);
    }

    // The content of the main and crew types containers fades out before the next panel comes in.
    private void hideMainViews() {
        View mainView = mainContainer.getChildAt(0);
        if (mainView != null) {
            mainView.setAlpha(0f);
        }
        clearContainer(R.id.crew_types_view_container);
    }

    private void preparePartnerView() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null) {
            partnerWebView.setCrewType(type);
        }
    }

    // The pager pages take the drag themselves; the menu stops intercepting it.
    private void attachDragInterception() {
        setMainContainerDraggingState(false);
        mainContainer.requestDisallowInterceptTouchEvent(true);
    }

    private void attachCrewGroupView() {
        superGroupView.setListener(this);
        setMainContainerDraggingState(true);
    }

    private void resetCrewGroupView() {
        v5CrewGroupShown = false;
        crewGroupShown = false;
        if (crewGroupDetailView != null) {
            crewGroupDetailView.refreshViews();
        }
    }

    /**
     * Drops the expanded and drag flags and hides the overlay and top container; the main screen
     * end callbacks start with it.
     */
    private void collapseMenus() {
        isMenuExpanded = false;
        isCommentShown = false;
        hiddenContainer.setVisibility(GONE);
        topContainer.setVisibility(GONE);
    }

    /**
     * Tab and drag state for the page just shown. Requirements allow dragging only when none are
     * current; payment asks PaymentManager.
     */
    private void showRequirementsViews() {
        paymentTabsView.setSelectedTab(0);
        setMainContainerDraggingState(!RequirementsRepository.getInstance().hasCurrentRequirements());
    }

    private void showPaymentViews() {
        paymentTabsView.setSelectedTab(1);
        setMainContainerDraggingState(PaymentManager.getInstance().isDraggingAllowed());
    }

    // A selected super group shows its crew types; otherwise the crew group pager is shown.
    private OverScrollContainer getCrewDetailView() {
        return CrewTypeManager.getInstance().isSuperGroupSelected() ? superGroupView : crewGroupDetailView;
    }

    private void prepareJaldaToMenu() {
        updateJaldaToMenu();
    }

    /**
     * True when coming back from the special transport comment screen; openJaldaToOptions then
     * shows the options without animation.
     */
    private boolean isCommentShownState() {
        return previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
    }

    private void prepareCrewTypes() {
        crewTypesView.adjustRootHeight();
        crewTypesView.setVisibility(VISIBLE);
        crewTypesView.setAlpha(1f);
    }

    private void prepareBusMode() {
        crewTypesView.setNeedToFilterBuses(true);
    }

    private void updateCrewTypesPanel() {
        if (stateController.isCrewVisible()) {
            crewTypesView.onAttached();
        }
    }

    private void resetRouteSelection() {
        RouteRepository.getInstance().setSelectedStop(null);
        setNeedToLoadRouteTransport(false);
    }

    private void resetBusSelection() {
        crewTypesView.setNeedToFilterBuses(false);
    }

    private void finishBottomPanelReveal() {
        bottomView.setVisibility(VISIBLE);
        bottomView.setAlpha(1f);
    }

    private void onMovedToBottom() {
        isMenuCollapsed = true;
        setIndicatorVisibility(GONE);
        publishMenuHeight();
    }

    private void onEditorShowStarted() {
        clearContainer(R.id.crew_types_view_container);
    }

    private void onEditorShown() {
        bottomView.setAlpha(1f);
        updateBottomPanel();
    }

    private void onEditorShowCancelled() {
        bottomView.setAlpha(1f);
        showInContainer(R.id.main_view_container, addressesView);
    }

    // Replaces the panel faded out under the expanding menu with the addresses view.
    private void removeHiddenView() {
        showInContainer(R.id.main_view_container, addressesView);
        bottomView.setAlpha(1f);
    }

    private boolean isJaldaToSelecting() {
        return JaldaToRepository.getInstance().isUseDestinations();
    }

    // The addresses stay visible while the normal selecting flow is allowed.
    private boolean isSelectingNormally() {
        return allowSelection;
    }

    /**
     * Both listener names lead to the same step change.
     */
    @Override
    public void onStepSelected(OrderStep step) {
        selectDisplayingType(step);
    }

    @Override
    public void onCrewTypeSelected(OrderStep step) {
        selectDisplayingType(step);
    }

    /**
     * A finished swipe reports no open scroll direction, which turns menu dragging off.
     */
    @Override
    public void onSwipeCompleted() {
        onScrollStateChanged(false, false);
    }

    // The invoice amount is kept and the payment options are shown again.
    @Override
    public void onInvoiceAmountConfirmed() {
        if (listener != null) {
            listener.onInvoiceAmountChanged(paymentAmountView.getValue());
        }
        setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
        onAttached();
    }

    // A confirmed referral code returns to the screen the code input was opened from.
    @Override
    public void onCodeInputDone() {
        hideKeyboard(this);
        setDisplayingType(previousDisplayingType != null ? previousDisplayingType : OrderScreen.NOTHING_SELECTED);
        onAttached();
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    @Override
    public void onNewTimeConfirmed() {
        if (jaldaToRequestView != null) {
            jaldaToRequestView.updateDateTime();
        }
    }

    @Override
    public void onShowFastModeTabs() {
        paymentTabsView.setVisibility(VISIBLE);
        paymentTabsView.onAttached();
    }

    @Override
    public void onEntranceConfirmed() {
        hideKeyboard(this);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        onAttached();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onCreateJaldaToOrder() {
        submitOrder();
    }

    @Override
    public void onAddJaldaTo() {
        if (jaldaToMenuView != null) {
            updateJaldaToMenu();
        }
    }

    // At the active orders limit the footer opens the list of the client's orders.
    @Override
    public void onShowMyOrders() {
        if (listener != null) {
            listener.onShowMyOrders();
        }
    }

    @Override
    public void onSelectionChanged() {
        updateDisplayingTypeForCrewType();
        onAttached();
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    // The bonus entry of the payment menu opens the bonus screen.
    @Override
    public void onBonusRequested() {
        bonusOpenedFromMainScreen = false;
        onBonusSelected();
    }

    @Override
    public void onAddCardRequested() {
        onSelectionChanged2();
    }

    @Override
    public void onPhoneOptionSelected() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        onAttached();
    }

    // The add item of the pre-screen addresses opens the favourite addresses screen.
    @Override
    public void addFavoriteAddress() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onCreateOrderRequested() {
        onCreateOrder();
    }

    // With payment the combined order continues to the payment options.
    @Override
    public void onContinueOrderRequested() {
        selectDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Returns to the main screen before passing the cancel on to the owner.
     */
    @Override
    public void onCancelRequested() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        onAttached();
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    // The stops list leaves the main container when another screen opens.
    private void closeStopsList() {
        if (isViewInContainer(R.id.main_view_container, stopsMenuView)) {
            clearContainer(R.id.main_view_container);
        }
    }

    // Stops the running panel and drag animations, so a new transition starts from a settled menu.
    private void resetAnimations() {
        animationQueueRunner.reset();
        dragAnimator.cancelAnimations();
    }

    private void applyPreScreenTopLayout() {
        topContainer.setVisibility(GONE);
        setIndicatorVisibility(GONE);
    }

    private void applyPreScreenBottomLayout() {
        ViewAnimationUtils.setWrapContentHeight(bottomContainer);
        ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
    }

    /**
     * Callbacks to the screen that hosts the menu. It extends RouteDrawer, so the same object also
     * draws the route. Some methods ask the owner to run the menu animations (animateToDetails,
     * animateToMain), others answer questions (isOrderInProgress, isInputValid).
     */
    public interface MainMenuListener extends RouteDrawer {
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

        void onAuthorizationRequired(String phoneNumber);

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

        /**
         * expandAnimated passes the crew types panel as topView, its container as bottomView, the
         * bottom height as startHeight and deltaY as endHeight.
         */
        void animateToDetails(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                              View bottomView, int startHeight, int endHeight, PropertyAnimator.EndListener callback);

        void onInvoiceAmountChanged(double amount);

        void onInvoiceOpened();

        void onComboAddressesOpened();

        void animateToMain(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                           View bottomView, int targetHeight, PropertyAnimator.EndListener callback);

        void onCrewTypesUpdated(boolean enabled);

        void onSettingsOpened();

        void onMenuShown();

        void onMenuHidden();

        void onCrewSwitchModeChanged(CrewTypesSwitch.Selection mode);

        void setMenuButtonVisible(boolean visible);

        void setLocationButtonVisible(boolean visible);

        void updateMapPadding();

        void onCancelled();

        void onCrewTypeChanged();

        void setPreScreenShown(boolean shown);

        void setPreScreenButtonsShown(boolean shown);

        void onInvoiceCleared();

        void onLoadingChanged(boolean loading);

        void onCostRecalculated();

        void onActionRequested();

        void onDetailsOpened();

        boolean isInputValid();

        void onPaymentMenuReloaded();

        void onShowMyOrders();

        void onAddressesMovedToBottom();

        void onCommentChanged();

        void onRequirementsChanged();
    }

    /**
     * Openers for the screens. The usual shape is prepareTransition, a return when the target
     * panel already fills the main container, and then either an animation pair run through
     * AnimationQueueRunner, whose end callback places the panel, or an immediate placement when
     * animation is off. Outer state is reached through MainMenuView.this.
     */
    private class MainMenuStateController {

        /**
         * Opener for EDITING_ALL_ADDRESS. Animated, the top container fade runs only when that
         * container was hidden, and the end callback places the combo address panel. Without
         * animation, the drag animator fades the old content and the bottom panel in place and
         * then puts the addresses panel back.
         */
        private void showAllAddressesEditor() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetCrewPanels();
            attachBottomContainer();

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.addressesView)) {
                if (getNeedToUseAnimation()) {
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

                    Queue showQueue = MainMenuView.this.stateController
                            .createStateAnimations(OrderScreen.EDITING_ALL_ADDRESS,
                                    () -> onEditorShowStarted(),
                                    () -> onEditorShown(),
                                    () -> onEditorShowCancelled());
                    Queue hideQueue;
                    if (MainMenuView.this.topContainer.getVisibility() != View.VISIBLE) {
                        MainMenuView.this.prepareTopContainer();
                        hideQueue = MainMenuView.this.stateController.createFadeAnimation(true, null);
                    } else {
                        hideQueue = new java.util.LinkedList<>();
                    }

                    MainMenuView.this.animationQueueRunner.start(showQueue, hideQueue,
                            screenTransitions.comboAddressesTransition());
                } else {
                    if (MainMenuView.this.bottomContainer.getVisibility() != View.VISIBLE) {
                        MainMenuView.this.bottomContainer.setVisibility(View.VISIBLE);
                    }

                    View hiddenView = MainMenuView.this.mainContainer.getChildAt(0);

                    if (hiddenView != null) {
                        hiddenView.setAlpha(0);
                    }

                    MainMenuView.this.bottomView.setAlpha(0);

                    MainMenuView.this.dragAnimator.animateWithoutButtons(
                            MainMenuView.this.bottomView, hiddenView, () -> removeHiddenView());
                    AnalyticsTracker.getInstance().logTariffEvent();
                }
            }
        }
    

        /**
         * Second step of the stops list animation: the bottom and crew types containers are
         * emptied, and the bottom and combined order panels are made fully visible.
         */
        private void showMainScreenViews() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.paymentTabsView);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            MainMenuView.this.bottomView.setAlpha(1.0F);
            MainMenuView.this.combinedOrderView.setAlpha(1.0F);
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView.this.combinedOrderView.setVisibility(View.VISIBLE);
        }

        private void onBottomCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                MainMenuView.this.bottomView.fadeInSeparator();
            }
            MainMenuView.this.updateBottomPanel();
        }

        private void onBottomExpandedFromCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                MainMenuView.this.bottomView.fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                MainMenuView.this.bottomView.setAlpha(0.0F);
                MainMenuView.this.bottomView.setVisibility(View.GONE);
            }
            MainMenuView.this.updateBottomPanel();
        }

        /**
         * First step of the stops list animation and second of the entrance animation. The bottom
         * panel keeps only its separator, and the main and crew types containers are emptied.
         */
        private void showStopsPanel() {
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void showCrewTypesPanel() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);

            if (CrewTypeManager.getInstance().hasCrewGroups() && MainMenuView.this.crewGroupDetailView != null) {
                MainMenuView.this.crewGroupDetailView.refreshViews();
                MainMenuView.this.crewGroupDetailView.requestLayout();
            }

            if (MainMenuView.this.previousState == OrderScreen.SHOW_STOPS_LIST) {
                MainMenuView.this.closeStopsList();
            }

            int radius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomPanel, radius);
        }

        private void attachBottomContainer() {
            if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
            }
        }

        private void showIndicatorIfNotLoading() {
            if (!MainMenuView.this.stateController.isCrewSelected()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        private void resetMainContainers() {
            setMainContainerDraggingState(false);

            showInContainer(R.id.main_view_container, MainMenuView.this.trackListView);
            showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);

            MainMenuView.this.isMenuExpanded = false;
        }

        /**
         * Opener for full-screen departure and arrival search. Unless the menu is already at the
         * bottom, running animations stop and the menu collapses, and moveMainToBottom then places
         * the combo panel. When the combo panel is already placed, only the stop and the footer
         * refresh happen.
         */
        private void collapseToBottomPosition() {
            if (MainMenuView.this.dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                MainMenuView.this.resetAnimations();
                MainMenuView.this.resetBottomPanel();
                MainMenuView.this.hideKeyboard(MainMenuView.this);

                if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.comboAddressesView)) {
                    MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).startTransition(() -> moveMainToBottom());
                }
            }
        }

        /**
         * The combo panel is made non-focusable, and the animator is marked BOTTOM_POSITION, which
         * isSelectingAddress reads.
         */
        private void moveMainToBottom() {
            showInContainer(R.id.main_view_container, MainMenuView.this.comboAddressesView);
            MainMenuView.this.comboAddressesView.setFocusable(false);
            MainMenuView.this.dragAnimator.setPositionType(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
            MainMenuView.this.onMovedToBottom();
            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onMenuCollapsed();
                MainMenuView.this.listener.onAddressesMovedToBottom();
            }
        }

        /**
         * Opener for both suggestion screens. Coming from NOTHING_SELECTED, the main controls are
         * hidden with a fade; from other screens an empty queue is used. The end callback places
         * the combo panel.
         */
        private void expandToMainPosition() {
            MainMenuView.this.resetAnimations();
            MainMenuView.this.resetBottomPanel();
            MainMenuView.this.dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.comboAddressesView)) {
                if (getNeedToUseAnimation()) {
                    Queue queue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewAndBottomContainers(), () -> showAdditionalPanel());

                    Queue fadeQueue;
                    if (MainMenuView.this.previousState == OrderScreen.NOTHING_SELECTED) {
                        MainMenuView.this.hideMainControls();
                        fadeQueue = MainMenuView.this.stateController.createFadeAnimation(true, null);
                    } else {
                        fadeQueue = MainMenuView.this.stateController.createQueue();
                    }

                    MainMenuView.this.animationQueueRunner.start(queue, fadeQueue, screenTransitions.comboAddressesTransition());
                } else {
                    showInContainer(R.id.main_view_container, MainMenuView.this.comboAddressesView);
                }
            }
        }

        private void hideCrewAndBottomContainers() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * Opener for SELECTING_CREW_TYPE; the stops list leaves first. When the crew group pager
         * is not shown, it comes in: animated, with the indicator shown after the fade, or at
         * once, with the indicator hidden in multi-address mode without a selected group. When the
         * pager is already shown, a selected group only shows the indicator and turns dragging
         * off.
         */
        private void showCrewTypeSelection() {
            MainMenuView.this.closeStopsList();

            final OrderController orderController = OrderController.getInstance();
            final CrewTypeManager crewManager = CrewTypeManager.getInstance();

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.crewGroupDetailView)) {
                if (getNeedToUseAnimation()) {
                    MainMenuView.this.hideMainControls();
                    Queue queue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.SELECTING_CREW_TYPE, () -> hideBottomContainer(), () -> showCrewTypesScreen());
                    Queue fadeQueue = MainMenuView.this.stateController.createFadeAnimation(true, () -> updateIndicator());

                    MainMenuView.this.animationQueueRunner.start(queue, fadeQueue, screenTransitions.crewDetailTransition());
                } else {
                    showInContainer(R.id.main_view_container, MainMenuView.this.crewGroupDetailView);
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

        private void showAdditionalPanel() {
            MainMenuView.this.topContainer.setVisibility(View.VISIBLE);
            MainMenuView.this.topContainer.setAlpha(1.0F);
        }

        /**
         * Opener for NOTHING_SELECTED. It stops animations, clears bus filtering and the selected
         * group, and turns drag handling off. Unless the addresses panel is shown, it animates
         * back by mode: with destinations the combined order panel comes in, in multi-address mode
         * without payment the bottom panel is restored, and with payment its height and separator
         * depend on the previous screen. With neither payment nor multi-address, no animation
         * runs.
         */
        private void applyTrackedState() {
            MainMenuView.this.resetAnimations();
            MainMenuView.this.hideKeyboard(MainMenuView.this);
            setMainContainerDraggingState(true);

            MainMenuView.this.crewTypesView.setNeedToFilterBuses(false);
            MainMenuView.this.bottomView.onAttached();
            MainMenuView.this.bottomView.setPreScreenBackground(false);
            CrewTypeManager.getInstance().setSelectedGroup(null);

            // From here drag handling is off; the combined info end step turns it back on.
            MainMenuView.this.isTouchEnabled = false;

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.addressesView)) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    Queue fadeQueue;
                    AnimationQueueRunner queueRunner;
                    PropertyAnimator.EndListener runnerListener;

                    if (JaldaToRepository.getInstance().isUseDestinations()) {

                        MainMenuView.this.crewTypesView.adjustRootHeight();
                        MainMenuView.this.crewTypesView.setVisibility(View.GONE);

                        if (MainMenuView.this.stateController.isCrewVisible()) {
                            showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                        }

                        queue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.NOTHING_SELECTED, () -> showMainScreen(), () -> hideCrewInfo());
                        fadeQueue = MainMenuView.this.stateController.createFadeAnimation(false, () -> resetCrewSelection());
                        queueRunner = MainMenuView.this.animationQueueRunner;
                        runnerListener = screenTransitions.mainTransition();

                        queueRunner.start(queue, fadeQueue, runnerListener);

                    } else {
                        if (!OrderController.getInstance().isPaymentEnabled()) {

                            if (OrderController.getInstance().isMultiAddressEnabled()) {

                                // After these previous screens the bottom panel is attached hidden
                                // before the animation runs; after PARTNER this happens only when
                                // there is no crew group link.
                                if (MainMenuView.this.previousState == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                        || MainMenuView.this.previousState == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                        || MainMenuView.this.previousState == OrderScreen.FRAME_PARTNER
                                        || MainMenuView.this.previousState == OrderScreen.BECOME_DRIVER
                                        || MainMenuView.this.previousState == OrderScreen.OFFER
                                        || MainMenuView.this.previousState == OrderScreen.COMBINED_INFO
                                        || (MainMenuView.this.previousState == OrderScreen.PARTNER && !MainMenuView.this.stateController.hasCrewGroupLink())) {
                                    MainMenuView.this.bottomView.setVisibility(View.GONE);
                                    showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                                }

                                if (MainMenuView.this.bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                    ViewAnimationUtils.hideHeight(MainMenuView.this.bottomView.getBottomSeparator());
                                    MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                                }

                                fadeQueue = MainMenuView.this.stateController.createFadeAnimation(false, () -> restoreAdditionalGroup());
                                queue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.NOTHING_SELECTED, () -> resetCrewTypesOnScreen(), () -> restoreMainPanel(), () -> restoreCrewTypesState());
                                queueRunner = MainMenuView.this.animationQueueRunner;
                                runnerListener = crewPanelState.mainTransition();

                                queueRunner.start(queue, fadeQueue, runnerListener);
                            }
                        } else {
                            // Coming from the bus screen, the bottom panel gets a fixed small
                            // height; otherwise it wraps its content.
                            if (MainMenuView.this.previousState != OrderScreen.BUS_SELECTED) {
                                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomView);
                            } else {
                                ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomView, (int) getContext().getResources().getDimension(R.dimen.add_arrival_address_padding_start));
                            }

                            if (MainMenuView.this.previousState != OrderScreen.ADDING_ENTRANCE) {
                                if (MainMenuView.this.stateController.hasMultipleOptions()) {
                                    MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
                                }
                            }

                            if (MainMenuView.this.previousState == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || MainMenuView.this.previousState == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || MainMenuView.this.previousState == OrderScreen.BECOME_DRIVER
                                    || MainMenuView.this.previousState == OrderScreen.OFFER
                                    || MainMenuView.this.previousState == OrderScreen.COMBINED_INFO) {
                                MainMenuView.this.bottomView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                            } else if (MainMenuView.this.previousState == OrderScreen.SELECTING_CREW_TYPE) {
                                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
                            }

                            if (MainMenuView.this.previousState != OrderScreen.BUS_SELECTED && MainMenuView.this.stateController.isCrewVisible()) {
                                MainMenuView.this.crewTypesView.adjustRootHeight();
                                MainMenuView.this.crewTypesView.setVisibility(View.GONE);

                                if (MainMenuView.this.stateController.isCrewVisible()) {
                                    if (!isViewInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView))
                                        showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                                }
                            }

                            // From the address editor, the state controller is set back to that
                            // editor before the queues are built.
                            if (MainMenuView.this.previousState == OrderScreen.EDITING_ALL_ADDRESS) {
                                MainMenuView.this.stateController.setState(OrderScreen.EDITING_ALL_ADDRESS);
                            }

                            queue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.NOTHING_SELECTED, () -> prepareMainPanel(), () -> restoreMainPanel());
                            fadeQueue = MainMenuView.this.stateController.createFadeAnimation(false, () -> hideSecondaryInfo());
                            queueRunner = MainMenuView.this.animationQueueRunner;
                            runnerListener = screenTransitions.mainTransition();

                            queueRunner.start(queue, fadeQueue, runnerListener);
                        }
                    }
                } else {
                    MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
                    if (OrderController.getInstance().isMultiAddressEnabled()) {
                        MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                        MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0F);
                    }

                    MainMenuView.this.crewTypesView.adjustRootHeight();
                    showInContainer(R.id.main_view_container, MainMenuView.this.addressesView);
                    showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);

                    if (OrderController.getInstance().isPaymentEnabled()) {
                        if (MainMenuView.this.stateController.hasMultipleOptions()) {
                            MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
                        }
                    }

                    // Without animation, the bottom and crew types heights are recorded as tags
                    // and the state is set directly.
                    setHeightTag(ViewAnimationUtils.measureHeight(MainMenuView.this.bottomView), MainMenuView.this.bottomView);
                    setHeightTag(ViewAnimationUtils.measureHeight(MainMenuView.this.crewTypesView), MainMenuView.this.crewTypesView);
                    MainMenuView.this.stateController.setState(OrderScreen.NOTHING_SELECTED);
                }
                MainMenuView.this.comboAddressesView.setReturnToTrack(false);
            } else {

                MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
                if (JaldaToRepository.getInstance().isUseDestinations()) {
                    MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0F);
                    MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    int radius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomView.getBottomSeparator(), radius);
                    MainMenuView.this.bottomView.onAttached();
                } else {
                    if (OrderController.getInstance().isPaymentEnabled()
                            && MainMenuView.this.stateController.hasMultipleOptions()
                            && MainMenuView.this.bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.GONE);
                        MainMenuView.this.bottomView.onAttached();

                        if (MainMenuView.this.bottomView.getAdditionalGroup().getAlpha() != 1.0F) {
                            MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1.0F);
                        }
                    }
                }
            }

            if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
            }

            // The crew switch mode follows the destinations setting: SPECIAL with destinations,
            // AUTO otherwise.
            if (JaldaToRepository.getInstance().isUseDestinations()) {

                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.onCrewSwitchModeChanged(CrewTypesSwitch.Selection.SPECIAL);
                }

                if (MainMenuView.this.bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
                }

                if (MainMenuView.this.bottomView.getBottomSeparator().getAlpha() != 1.0F) {
                    MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0F);
                }

                MainMenuView.this.isRouteLoading = false;
                MainMenuView.this.isTouchEnabled = false;
            } else {
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.onCrewSwitchModeChanged(CrewTypesSwitch.Selection.AUTO);
                }

                if (MainMenuView.this.stateController.hasMultipleOptions() && OrderController.getInstance().isPaymentEnabled()) {
                    if (MainMenuView.this.bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.GONE);
                    }
                }
            }

            if (OrderController.getInstance().isMultiAddressEnabled()) {
                MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * First step of the crew type animation. With payment the separator fades in; a bottom
         * panel that was not attached is attached transparent and GONE.
         */
        private void hideBottomContainer() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                MainMenuView.this.bottomView.fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                MainMenuView.this.bottomView.setAlpha(0.0F);
                MainMenuView.this.bottomView.setVisibility(View.GONE);
            }
            MainMenuView.this.updateBottomPanel();
        }
    

        /**
         * Opener for the three pager pages. If the pager already fills the main container, only
         * the page changes. Animated, a hidden top container adds a fade and resets the state
         * controller to NOTHING_SELECTED, and the page animation ends in ScreenTransitions with
         * payment or in CrewPanelState in multi-address mode; with neither nothing animates.
         * Without animation the pager is placed directly. No current requirements turns dragging
         * off.
         */
        private void selectPage(OrderScreen orderScreen, int bottomMenuScreen) {
            MainMenuView.this.prepareTransition();
            if (MainMenuView.this.displayingType != OrderScreen.SELECTING_CREW_TYPE) {
                MainMenuView.this.resetBottomPanel();
            }

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.pagerView)) {
                if (MainMenuView.this.pagerView != null) {
                    MainMenuView.this.pagerView.setSelectedPage(bottomMenuScreen);
                }

                return;
            }

            if (getNeedToUseAnimation()) {
                Queue bottom;
                if (MainMenuView.this.topContainer.getVisibility() != View.VISIBLE) {
                    MainMenuView.this.hideMainControls();

                    bottom = MainMenuView.this.stateController.createFadeAnimation(true, null);
                    MainMenuView.this.stateController.setState(OrderScreen.NOTHING_SELECTED);
                } else {
                    bottom = MainMenuView.this.stateController.createQueue();
                }

                Queue selectedPage;
                if (OrderController.getInstance().isPaymentEnabled()) {
                    selectedPage = MainMenuView.this.stateController.createStateAnimations(
                            orderScreen,
                            this::collapseAdditionalGroup,
                            this::finishPreOrderTransition
                    );

                    MainMenuView.this.animationQueueRunner.setReady(true);
                    MainMenuView.this.animationQueueRunner.start(
                            selectedPage,
                            bottom,
                            screenTransitions.selectedPageTransition(orderScreen, bottomMenuScreen)
                    );
                } else if (OrderController.getInstance().isMultiAddressEnabled()) {
                    selectedPage = MainMenuView.this.stateController.createStateAnimations(
                            orderScreen,
                            this::collapseCrewTypesIfMultiAddress,
                            this::finishPreOrderTransition
                    );

                    MainMenuView.this.animationQueueRunner.setReady(true);
                    MainMenuView.this.animationQueueRunner.start(
                            selectedPage,
                            bottom,
                            crewPanelState.selectedPageTransition(orderScreen, bottomMenuScreen)
                    );
                }
            } else {
                showInContainer(R.id.main_view_container, MainMenuView.this.pagerView);
            }

            if (!RequirementsRepository.getInstance().hasCurrentRequirements()) {
                setMainContainerDraggingState(false);
            }
        }

        /**
         * Second step of the crew type animation: crew types leave their container, the bottom
         * panel keeps only its separator, dragging turns off and, when crew types exist, the group
         * pager is refreshed and its position reset.
         */
        private void showCrewTypesScreen() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);

            if (CrewTypeManager.getInstance().hasCrewTypes() && MainMenuView.this.crewGroupDetailView != null) {
                MainMenuView.this.crewGroupDetailView.refreshViews();
                MainMenuView.this.crewGroupDetailView.resetPosition();
            }
        }

        /**
         * Opener for PRE_SCREEN. The animated path starts only when the pre-screen is not shown
         * yet. After either path the pre-screen layout is applied directly as well: indicator
         * hidden, animator at PRE_SCREEN and PRE_POSITION, panel placed, crew types and bottom
         * emptied. These steps run right after the animation starts, not at its end, and drag
         * handling ends off.
         */
        private void showPreScreen() {
            if (getNeedToUseAnimation()) {
                if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.preScreenView)) {
                    MainMenuView.this.prepareTransition();

                    MainMenuView.this.hideKeyboard(MainMenuView.this);

                    setMainContainerDraggingState(true);

                    MainMenuView.this.crewTypesView.setNeedToFilterBuses(false);

                    Queue view = MainMenuView.this.stateController.createStateAnimations(OrderScreen.PRE_SCREEN,
                            this::showPreScreenView,
                            this::showPreScreenState
                    );

                    // The main fade-out runs in a queue beside the pre-screen state animation, and
                    // refreshBottomMenu is called when the holder finishes.
                    Queue chain = MainMenuView.this.stateController.createFadeAnimation(false, this::hideTopContainer);
                    MainMenuView.this.animationQueueRunner.start(view, chain, this::refreshBottomMenu);
                }
            } else {
                MainMenuView.this.tabLayout.setVisibility(View.GONE);
                MainMenuView.this.hideKeyboard(MainMenuView.this);
                MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);

                showInContainer(R.id.main_view_container, MainMenuView.this.preScreenView);
                clearContainer(R.id.crew_types_view_container);
                clearContainer(R.id.bottom_view_container);
                MainMenuView.this.dragAnimator.setPositionType(BaseDragAnimator.DragPosition.PRE_POSITION);

                MainMenuView.this.applyPreScreenTopLayout();
                MainMenuView.this.applyPreScreenBottomLayout();
            }

            // Runs on every call, whether or not the animation above was started.
            MainMenuView.this.tabLayout.setVisibility(View.GONE);
            MainMenuView.this.hideKeyboard(MainMenuView.this);

            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);

            showInContainer(R.id.main_view_container, MainMenuView.this.preScreenView);
            MainMenuView.this.dragAnimator.setPositionType(BaseDragAnimator.DragPosition.PRE_POSITION);

            MainMenuView.this.applyPreScreenTopLayout();
            MainMenuView.this.applyPreScreenBottomLayout();

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onCrewSwitchModeChanged(CrewTypesSwitch.Selection.AUTO);
            }

            if (MainMenuView.this.bottomView != null) {
                MainMenuView.this.bottomView.resetBottomLayout();
            }

            MainMenuView.this.isTouchEnabled = false;
        }

        private void updateIndicator() {
            if (!MainMenuView.this.stateController.isCrewSelected()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * Opener for ADDING_ENTRANCE. With destinations, the main views hide and the bottom panel
         * returns with only its separator; otherwise the main controls are hidden first and the
         * stops panel step finishes. Both end in the address details panel. Without animation this
         * opener places nothing.
         */
        private void showEntrance() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetBottomPanel();

            MainMenuView.this.hideKeyboard(MainMenuView.this);

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.addressDetailsView)) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                if (isJaldaToSelecting()) {
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

                    if (OrderController.getInstance().isPaymentEnabled() && MainMenuView.this.stateController.isNewLayoutEnabled()) {
                        MainMenuView.this.bottomView.fadeInSeparator();
                    }

                    chain = MainMenuView.this.stateController.createQueue();
                    view = MainMenuView.this.stateController.createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            () -> MainMenuView.this.hideMainViews(),
                            this::restoreBottomPanel
                    );
                } else {
                    MainMenuView.this.hideMainControls();
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

                    if (OrderController.getInstance().isPaymentEnabled() && MainMenuView.this.stateController.isNewLayoutEnabled()) {
                        MainMenuView.this.bottomView.fadeInSeparator();
                    }

                    chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
                    view = MainMenuView.this.stateController.createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            this::hidePanelsAndClearMain,
                            this::showStopsPanel
                    );
                }

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.entranceTransition());
            }
        }

        private void hideCrewInfo() {
            MainMenuView.this.topContainer.setVisibility(View.GONE);
        }

        /**
         * Opener for AUCTION. It always animates, whatever the animation flag, and ends with the
         * auction amount panel in place.
         */
        private void showAuction() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetBottomPanel();

            MainMenuView.this.hideMainControls();

            if (MainMenuView.this.bottomView != null) {
                MainMenuView.this.bottomView.requestLayout();
            }

            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

            Queue chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
            Queue view = MainMenuView.this.stateController.createStateAnimations(
                    OrderScreen.AUCTION,
                    () -> MainMenuView.this.hideMainViews(),
                    this::finishAuction
            );

            MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.auctionTransition());
        }

        /**
         * Fade end of the destinations return. The main container is emptied; depending on
         * displayingType when it runs, the footer is refreshed after crew type or partner-like
         * screens, or the separator is shown after pager screens.
         */
        private void resetCrewSelection() {
            MainMenuView.this.mainContainer.removeAllViews();
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || MainMenuView.this.displayingType == OrderScreen.PARTNER
                    || MainMenuView.this.displayingType == OrderScreen.BECOME_DRIVER
                    || MainMenuView.this.displayingType == OrderScreen.OFFER
                    || MainMenuView.this.displayingType == OrderScreen.FRAME_PARTNER) {

                MainMenuView.this.resetBottomPanel();
            } else if ((MainMenuView.this.displayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || MainMenuView.this.displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || MainMenuView.this.displayingType == OrderScreen.SELECTING_PRE_ORDER_TIME)) {

                MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            }
        }

        /**
         * Opener for BECOME_DRIVER. The partner page switches to become-driver mode without a crew
         * type, and the partner end callback places it after crew types and bottom have left their
         * containers.
         */
        private void showBecomeDriver() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.preparePartnerView();

            MainMenuView.this.partnerWebView.setWorkMode(PartnerWebView.WorkMode.BECOME_DRIVER);
            MainMenuView.this.partnerWebView.setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView)) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED
                        || MainMenuView.this.displayingType == OrderScreen.PRE_SCREEN) {
                    MainMenuView.this.hideMainControls();

                    chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
                } else {
                    chain = MainMenuView.this.stateController.createQueue();
                }

                view = MainMenuView.this.stateController.createStateAnimations(
                        OrderScreen.BECOME_DRIVER,
                        null,
                        this::removeCrewTypesAndBottom
                );

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.partnerTransition());
            } else {
                showInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView);
            }
        }

        /**
         * First step of the destinations return. Crew types and the bottom panel become visible,
         * the combined order panel fills the main container, the separator gets the screen corner
         * height and the animator is set to MAIN_SCREEN.
         */
        private void showMainScreen() {
            if (MainMenuView.this.stateController.isCrewVisible()) {
                MainMenuView.this.crewTypesView.setVisibility(View.VISIBLE);
            }

            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, MainMenuView.this.combinedOrderView);

            if (MainMenuView.this.stateController.isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }

            if (MainMenuView.this.stateController.isAlternativeLayout()) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomView.getBottomSeparator(), cornerRadius);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0f);
        }

        /**
         * Opener for BUS_SELECTED. Animated, the list filters buses, the main content leaves and
         * the end callback hides the route. Without animation the same layout is built directly:
         * bottom container and panel shrink to the normal margin, crew types fill their container,
         * the owner gets the main screen crews filter, selection is enabled and the top divider is
         * hidden.
         */
        private void showBusSelected() {
            if (getNeedToUseAnimation()) {
                MainMenuView.this.prepareTransition();
                MainMenuView.this.prepareBusMode();

                MainMenuView.this.resetBottomPanel();

                Queue chain = MainMenuView.this.stateController.createFadeAnimation(false, null);
                Queue view = MainMenuView.this.stateController.createStateAnimations(
                        OrderScreen.BUS_SELECTED,
                        this::showMainScreenCrews,
                        this::hideCrewTypesTopDivider
                );

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.hideAuctionTransition());
            } else {
                MainMenuView.this.resetBottomPanel();

                MainMenuView.this.prepareTransition();
                MainMenuView.this.prepareBusMode();

                clearContainer(R.id.main_view_container);
                int buttonHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomContainer, buttonHeight);
                ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomView, buttonHeight);
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.mainContainer);

                showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                    MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                }

                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.onBonusChanged();
                }

                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.onFilterApplied(MapScreenContext.MAIN_SCREEN_CREWS);
                }

                setCrewTypesSelectionEnabled(true);
                MainMenuView.this.stateController.setState(OrderScreen.BUS_SELECTED);
                MainMenuView.this.crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        /**
         * End step of the auction animation. The footer's ready state follows allowSelection while
         * the auction is shown; on the bus or main screen the crew types panel is refreshed.
         */
        private void finishAuction() {
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

            if (MainMenuView.this.displayingType == OrderScreen.BUS_SELECTED || MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                MainMenuView.this.updateCrewTypesPanel();
            }

            if (MainMenuView.this.displayingType == OrderScreen.AUCTION && MainMenuView.this.bottomView != null) {
                MainMenuView.this.bottomView.setFooterReady(!(!MainMenuView.this.allowSelection));
            }
        }

        /**
         * Opener for COMBINED_INFO. The main controls fade only when the current screen is
         * NOTHING_SELECTED. The end callback places the combined order panel, activates it and
         * turns drag handling on.
         */
        private void showCombinedInfo() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetBottomPanel();
            MainMenuView.this.updateCrewTypesPanel();

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.combinedOrderView)) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;

                if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                    MainMenuView.this.hideMainControls();

                    chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
                } else {
                    chain = MainMenuView.this.stateController.createQueue();
                }

                Queue view = MainMenuView.this.stateController.createStateAnimations(
                        OrderScreen.COMBINED_INFO,
                        this::clearCrewViews,
                        this::showBottomScreen
                );

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.combinedInfoTransition());
            } else {
                showInContainer(R.id.main_view_container, MainMenuView.this.combinedOrderView);
            }
        }

        private void clearCrewViews() {
            MainMenuView.this.mainContainer.removeAllViews();
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);

            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            MainMenuView.this.resetBottomPanel();
        }

        /**
         * Opener for FRAME_PARTNER. The partner page takes the selected crew type in crew type
         * mode; the main controls fade only from the main screen or full-screen address search.
         */
        private void showFramePartner() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.preparePartnerView();

            MainMenuView.this.partnerWebView.setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView)) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED
                        || MainMenuView.this.displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || MainMenuView.this.displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                    MainMenuView.this.hideMainControls();

                    chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
                } else {
                    chain = MainMenuView.this.stateController.createQueue();
                }

                view = MainMenuView.this.stateController.createStateAnimations(
                        OrderScreen.FRAME_PARTNER,
                        null,
                        this::dropCrewTypesAndBottom
                );

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.partnerTransition());
            } else {
                showInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView);
            }
        }

        /**
         * Ends with onScrollStateChanged(true, true), which turns menu dragging on.
         */
        private void showBottomScreen() {
            MainMenuView.this.crewTypesView.setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, MainMenuView.this.combinedOrderView);

            if (MainMenuView.this.stateController.isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
            }

            if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
            }

            onScrollStateChanged(true, true);
        }

        /**
         * Always animated. The pre-order tabs hide at the end of the state animation, and the end
         * callback places the invoice amount panel.
         */
        private void showInvoiceAmount() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetBottomPanel();

            Queue chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
            Queue view = MainMenuView.this.stateController.createStateAnimations(
                    OrderScreen.INVOICE_AMOUNT,
                    () -> MainMenuView.this.hideMainViews(),
                    this::hidePreOrderView
            );

            MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.invoiceAmountTransition());
        }

        private void hideSecondaryInfo() {
            MainMenuView.this.topContainer.setVisibility(View.GONE);
        }

        /**
         * Opener for OFFER: the partner page opens the offer site without a crew type.
         */
        private void showOfferSite() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.preparePartnerView();

            MainMenuView.this.partnerWebView.setWorkMode(PartnerWebView.WorkMode.OFFER_SITE);
            MainMenuView.this.partnerWebView.setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView)) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                    MainMenuView.this.hideMainControls();

                    chain = MainMenuView.this.stateController.createFadeAnimation(true, null);
                } else {
                    chain = MainMenuView.this.stateController.createQueue();
                }

                view = MainMenuView.this.stateController.createStateAnimations(
                        OrderScreen.OFFER,
                        null,
                        this::clearCrewTypesAndBottom
                );

                MainMenuView.this.animationQueueRunner.start(view, chain, screenTransitions.partnerTransition());
            } else {
                showInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView);
            }
        }

    
        /**
         * First step of the payment return to the main screen. The main container is emptied,
         * heights wrap, crew panels reset after the crew type, become-driver or offer screens, and
         * the new layout shows the additional group.
         */
        private void prepareMainPanel() {
            MainMenuView.this.mainContainer.removeAllViews();

            if (MainMenuView.this.stateController.isCrewVisible()) {
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);
            }
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            if (MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || MainMenuView.this.previousDisplayingType == OrderScreen.BECOME_DRIVER
                    || MainMenuView.this.previousDisplayingType == OrderScreen.OFFER) {
                MainMenuView.this.resetCrewPanels();
            }
            if (MainMenuView.this.stateController.isNewLayoutEnabled()) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * Opener for PARTNER; the route selection is reset. The top fade runs only when coming
         * from the main screen or full-screen address search. The bottom container is emptied
         * unless a crew group link exists, in which case the bottom panel is kept and shown.
         */
        private void showPartnerTransition() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetRouteSelection();
            MainMenuView.this.partnerWebView.setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView)) {
                if (getNeedToUseAnimation()) {
                    Queue topQueue;
                    if (MainMenuView.this.previousDisplayingType != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.this.previousDisplayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.previousDisplayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        topQueue = MainMenuView.this.stateController.createQueue();
                    } else {
                        MainMenuView.this.prepareTopContainer();
                        topQueue = MainMenuView.this.stateController.createFadeAnimation(true, null);
                    }
                    Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.PARTNER, () -> {
                        clearBottomIfNoCrewGroupLink();
                    }, () -> {
                        showBottomSeparatorAndPanel();
                    });
                    MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                            screenTransitions.partnerTransition());
                } else {
                    MainMenuView.this.showInContainer(R.id.main_view_container, MainMenuView.this.partnerWebView);
                }
            }
        }

        /**
         * Second step of the return to the main screen. The addresses go back into the main
         * container, and crew types come back when visible (otherwise the top panel is emptied and
         * collapsed). Bus filtering ends after the bus or main screen, after the auction the
         * footer follows allowSelection, and the list is refreshed.
         */
        private void restoreMainPanel() {
            MainMenuView.this.crewTypesView.setVisibility(VISIBLE);
            MainMenuView.this.bottomView.setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, MainMenuView.this.addressesView);

            if (MainMenuView.this.stateController.isNewLayoutEnabled()
                    && MainMenuView.this.bottomView.getAdditionalGroup().getAlpha() < 1f) {
                MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1f);
            }
            if (MainMenuView.this.stateController.isCrewVisible()) {
                if (!isViewInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView)) {
                    MainMenuView.this.showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                }
            } else {
                MainMenuView.this.topPanel.removeAllViews();
                ViewAnimationUtils.hideHeight(MainMenuView.this.topPanel);
            }

            if (MainMenuView.this.previousDisplayingType == OrderScreen.BUS_SELECTED
                    || MainMenuView.this.previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                MainMenuView.this.resetBusSelection();
            }
            if (MainMenuView.this.previousDisplayingType == OrderScreen.AUCTION && MainMenuView.this.bottomView != null) {
                MainMenuView.this.bottomView.setFooterReady(!(!MainMenuView.this.allowSelection));
            }
            MainMenuView.this.crewTypesView.getTopDivider().setVisibility(VISIBLE);
            if (MainMenuView.this.listener != null) MainMenuView.this.listener.onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            MainMenuView.this.crewTypesView.setNeedToUpdateList(true);
            MainMenuView.this.crewTypesView.refreshCrewTypes();
        }

        /**
         * Opener for the bonus screen. The panel tested for being shown is the bonus panel on
         * BONUS_SELECT and the payment amount panel otherwise; the given view is what the end
         * callback places. With payment the crew types hide first; in multi-address mode with the
         * new layout the bottom panel refreshes first. Other modes animate nothing.
         */
        private void transitionToBottomPanel(OrderScreen screenType, View bottomView) {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetCrewPanels();
            OverScrollContainer innerBottom = MainMenuView.this.displayingType == OrderScreen.BONUS_SELECT
                    ? MainMenuView.this.bonusView : MainMenuView.this.paymentAmountView;

            if (!isViewInContainer(R.id.main_view_container, innerBottom)) {
                if (getNeedToUseAnimation()) {
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);

                        if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                        }
                        Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(screenType, () -> {
                            hideCrewTypesState();
                        }, () -> {
                            hideAdditionalGroup();
                        });
                        if (MainMenuView.this.topContainer.getVisibility() != VISIBLE) {
                            MainMenuView.this.prepareTopContainer();
                        }
                        // prepareTopContainer has just made the top container visible, so the fade
                        // queue is the one chosen.
                        Queue topQueue = MainMenuView.this.topContainer.getVisibility() != VISIBLE
                                ? MainMenuView.this.stateController.createQueue()
                                : MainMenuView.this.stateController.createFadeAnimation(true, null);
                        MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                                screenTransitions.viewTransition(bottomView));
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && MainMenuView.this.stateController.isNewLayoutEnabled()) {
                        if (MainMenuView.this.topContainer.getVisibility() != VISIBLE) {
                            MainMenuView.this.prepareTopContainer();
                        }
                        if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                        }
                        Queue topQueue = MainMenuView.this.topContainer.getVisibility() != VISIBLE
                                ? MainMenuView.this.stateController.createQueue()
                                : MainMenuView.this.stateController.createFadeAnimation(true, null);
                        Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(screenType, () -> {
                            MainMenuView.this.updateBottomPanel();
                        }, () -> {
                            hideCrewTypesState();
                        });
                        MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                                screenTransitions.viewTransition(bottomView));
                    }
                } else {
                    showInContainer(R.id.main_view_container, bottomView);
                }
            }
        }

        private void hideTopViewContainer() {
            MainMenuView.this.topContainer.setVisibility(GONE);
        }

        /**
         * Opener for the phone, code input and comment screens. The given panel is wrapped in
         * requirementView, which the end callback places. With neither payment nor multi-address
         * with the new layout, it returns without placing anything.
         */
        private void transitionToListPanel(OrderScreen screenType, View listView) {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetCrewPanels();
            MainMenuView.this.requirementView.setRequirementView(listView);

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.requirementView)) {
                if (getNeedToUseAnimation()) {
                    Queue stateQueue;
                    Queue topQueue;
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
                        stateQueue = MainMenuView.this.stateController.createStateAnimations(screenType, () -> {
                            hideCrewTypesState();
                        }, () -> {
                            collapseAdditionalGroup();
                        });
                        if (MainMenuView.this.topContainer.getVisibility() == VISIBLE) {
                            topQueue = MainMenuView.this.stateController.createQueue();
                        } else {
                            MainMenuView.this.prepareTopContainer();
                            topQueue = MainMenuView.this.stateController.createFadeAnimation(true, null);
                        }
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && MainMenuView.this.stateController.isNewLayoutEnabled()) {
                        topQueue = MainMenuView.this.stateController.createQueue();
                        stateQueue = MainMenuView.this.stateController.createStateAnimations(screenType, () -> {
                            MainMenuView.this.updateBottomPanel();
                        }, () -> {
                            collapseAdditionalGroup();
                        });
                    } else {
                        return;
                    }
                    MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                            screenTransitions.ordersListTransition());
                } else {
                    showInContainer(R.id.main_view_container, MainMenuView.this.requirementView);
                }
            }
        }

        /**
         * Hides the crew types panel. After the comment, phone, code or bonus screens with the new
         * layout, and after requirements, the additional group is collapsed to zero height but
         * kept visible. After combined info the bottom panel turns transparent.
         */
        private void hideCrewTypesState() {
            MainMenuView.this.crewTypesView.setVisibility(GONE);

            if (MainMenuView.this.stateController.isNewLayoutEnabled()
                    && (MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_COMMENT
                    || MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_PHONE
                    || MainMenuView.this.previousDisplayingType == OrderScreen.CODE_INPUT
                    || MainMenuView.this.previousDisplayingType == OrderScreen.BONUS_SELECT)) {
                ViewAnimationUtils.hideHeight(MainMenuView.this.bottomView.getAdditionalGroup());
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }

            MainMenuView.this.updateBottomPanel();

            if (MainMenuView.this.previousDisplayingType == OrderScreen.COMBINED_INFO) {
                MainMenuView.this.bottomView.setAlpha(0f);
            } else if (MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS) {
                ViewAnimationUtils.hideHeight(MainMenuView.this.bottomView.getAdditionalGroup());
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            }
        }

        /**
         * Opener for SELECTING_CREW. When the crew selector is not shown yet, it always animates:
         * the top container fades, the bottom panel and pager turn invisible, and the end callback
         * places the selector.
         */
        private void showSelectingCrewTransition() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.resetCrewPanels();
            MainMenuView.this.crewTypesView.setNeedToFilterBuses(true);
            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.crewTypeDetailsView)) {
                MainMenuView.this.prepareTopContainer();
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
                MainMenuView.this.bottomView.fadeInSeparator();
                Queue topQueue = MainMenuView.this.stateController.createFadeAnimation(true, null);
                Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.SELECTING_CREW, () -> {
                    hideBottomPanelAndPager();
                });
                MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                        screenTransitions.crewSelectTransition());
            }
        }

        /**
         * Fade end of the multi-address return. The additional group comes back after the comment,
         * phone or requirements screens with the new layout; after requirements it gets a fixed
         * approximate height. After combined info the bottom panel is re-attached.
         */
        private void restoreAdditionalGroup() {
            if (MainMenuView.this.stateController.isNewLayoutEnabled()
                    && (MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_COMMENT
                    || MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_PHONE)) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }
            if (MainMenuView.this.previousDisplayingType == OrderScreen.COMBINED_INFO) {
                if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                    showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                }
            }
            if (MainMenuView.this.stateController.isNewLayoutEnabled()
                    && MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1f);
                ViewAnimationUtils.setViewHeight(MainMenuView.this.bottomView.getAdditionalGroup(),
                        (int) getContext().getResources().getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        /**
         * Opener for SHOW_STOPS_LIST. The bottom panel collapses, bus filtering ends, and coming
         * from the route screen no fade is added because the top container is already up.
         */
        private void showStopsListTransition() {
            MainMenuView.this.prepareTransition();
            ViewAnimationUtils.hideHeight(MainMenuView.this.bottomPanel);
            MainMenuView.this.resetCrewPanels();
            MainMenuView.this.resetBusSelection();
            Queue topQueue = MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    ? MainMenuView.this.stateController.createQueue()
                    : MainMenuView.this.stateController.createFadeAnimation(true, null);
            if (MainMenuView.this.previousDisplayingType != OrderScreen.SELECTING_ROUTE) {
                MainMenuView.this.prepareTopContainer();
            }
            Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.SHOW_STOPS_LIST, () -> {
                showStopsPanel();
            }, () -> {
                showMainScreenViews();
            });
            MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                    screenTransitions.stopsListTransition());
        }

        /**
         * First step of the multi-address return. With several options the crew types panel is
         * prepared according to the previous screen; after invoice amount, the top panel and crew
         * types start collapsed. The bottom panel follows the screen.
         */
        private void resetCrewTypesOnScreen() {
            if (MainMenuView.this.stateController.hasMultipleOptions()) {
                if (MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_COMMENT
                        || MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimationUtils.hideHeight(MainMenuView.this.crewTypesView);
                    MainMenuView.this.crewTypesView.setVisibility(VISIBLE);
                } else if (MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    MainMenuView.this.crewTypesView.setVisibility(INVISIBLE);
                    ViewAnimationUtils.hideHeight(MainMenuView.this.bottomPanel);
                } else if (MainMenuView.this.previousDisplayingType != OrderScreen.COMBINED_INFO) {
                    MainMenuView.this.crewTypesView.setVisibility(INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                }
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            }

            MainMenuView.this.resetCrewPanels();

            if (MainMenuView.this.previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimationUtils.hideHeight(MainMenuView.this.topPanel);
                ViewAnimationUtils.hideHeight(MainMenuView.this.crewTypesView);
                if (!isViewInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView)) {
                    showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                }
            }

            MainMenuView.this.updateBottomPanel();

            if (MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_COMMENT
                    || MainMenuView.this.previousDisplayingType == OrderScreen.ADDING_PHONE) {
                ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            }
            if (MainMenuView.this.previousDisplayingType == OrderScreen.COMBINED_INFO) {
                MainMenuView.this.crewTypesView.setVisibility(GONE);
            }
        }

        /**
         * Opener for SELECTING_ROUTE; the route selection is kept when coming from the stops list.
         * Animated, the main and crew types containers are emptied and the end callback places the
         * stops menu. Without animation the crew group pager is placed, with the indicator hidden
         * in multi-address mode while the crew type manager is inactive.
         */
        private void showRouteTransition() {
            if (MainMenuView.this.previousDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                MainMenuView.this.resetRouteSelection();
            }
            OrderController orderController = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            if (!isViewInContainer(R.id.main_view_container, MainMenuView.this.crewTypeDetailsView)) {
                if (getNeedToUseAnimation()) {
                    if (MainMenuView.this.previousDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                        MainMenuView.this.prepareTopContainer();
                    }
                    Queue stateQueue = MainMenuView.this.stateController.createStateAnimations(OrderScreen.SELECTING_ROUTE, () -> {
                        resetMainAndCrewViews();
                    }, () -> {
                        fadeInBottomSeparator();
                    });
                    Queue topQueue = MainMenuView.this.previousDisplayingType == OrderScreen.SHOW_STOPS_LIST
                            ? MainMenuView.this.stateController.createQueue()
                            : MainMenuView.this.stateController.createFadeAnimation(true, () -> {
                        showIndicatorIfNotLoading();
                    });
                    MainMenuView.this.animationQueueRunner.start(stateQueue, topQueue,
                            screenTransitions.routeTransportTransition());

                } else {
                    showInContainer(R.id.main_view_container, MainMenuView.this.crewGroupDetailView);
                    int visibility = orderController.isMultiAddressEnabled() && !crewTypeManager.isActive() ? GONE : VISIBLE;
                    setIndicatorVisibility(visibility);
                }
            } else {
                if (crewTypeManager.isActive()) {
                    MainMenuView.this.setIndicatorVisibility(VISIBLE);
                    MainMenuView.this.onScrollStateChanged(false, false);
                }
            }
        }

        private void revealCrewTypes() {
            MainMenuView.this.crewTypesView.setVisibility(VISIBLE);
            MainMenuView.this.crewTypesView.refreshCrewTypes();
        }

        /**
         * Third step of the multi-address return. With several options the crew types panel is
         * revealed in a posted step and re-attached after crew type selection or combined info.
         * Without them the crew types container is emptied.
         */
        private void restoreCrewTypesState() {
            if (MainMenuView.this.stateController.hasMultipleOptions()) {
                MainMenuView.this.crewTypesView.post(() -> revealCrewTypes());
                if (MainMenuView.this.previousDisplayingType != OrderScreen.ADDING_COMMENT
                        && MainMenuView.this.previousDisplayingType != OrderScreen.ADDING_PHONE) {
                    if (MainMenuView.this.previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                        MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
                        showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                    } else if (MainMenuView.this.previousDisplayingType == OrderScreen.COMBINED_INFO) {
                        if (!isViewInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView)) {
                            showInContainer(R.id.bottom_view_container, MainMenuView.this.bottomView);
                        }
                        MainMenuView.this.crewTypesView.setVisibility(INVISIBLE);
                        if (!isViewInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView)) {
                            showInContainer(R.id.crew_types_view_container, MainMenuView.this.crewTypesView);
                        }
                    }
                } else {
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.crewTypesView);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }

        /**
         * First step of the pre-screen animation: crew panels reset and the pre-screen panel made
         * fully visible.
         */
        private void showPreScreenView() {
            MainMenuView.this.resetCrewPanels();
            MainMenuView.this.preScreenView.setAlpha(1f);
            MainMenuView.this.preScreenView.setVisibility(VISIBLE);
        }

        /**
         * Second step of the pre-screen animation. The pre-screen is placed, crew types and bottom
         * leave their containers, heights wrap, the animator is set to PRE_SCREEN and the queue
         * runner is reset.
         */
        private void showPreScreenState() {
            MainMenuView.this.crewTypesView.setVisibility(VISIBLE);
            MainMenuView.this.bottomView.setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, MainMenuView.this.preScreenView);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.topPanel);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.mainContainer);
            MainMenuView.this.partnerWebView.setAlpha(1f);
            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            MainMenuView.this.animationQueueRunner.reset();
        }

        private void hideTopContainer() {
            MainMenuView.this.topContainer.setVisibility(GONE);
        }

        private void refreshBottomMenu() {
            if (MainMenuView.this.bottomView != null) {
                MainMenuView.this.bottomView.resetBottomLayout();
            }
        }

        private void resetMainAndCrewViews() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showAdditionalAfterLoad() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                MainMenuView.this.bottomView.fadeInSeparator();
                if (MainMenuView.this.stateController.isNewLayoutEnabled()) {
                    MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }
            }
            MainMenuView.this.updateBottomPanel();
        }
    

        // Openers of the screens, reached through the forwarders below.
        private void openCrewTypes() { showCrewTypeSelection(); }

        /**
         * The page indices come from the pager adapter at call time.
         */
        private void openPaymentOptions() { selectPage(OrderScreen.SELECTING_PAYMENT_OPTIONS, MainMenuView.this.pagerView.getPagerAdapter().selectedPage); }

        private void openRequirements() { selectPage(OrderScreen.SELECTING_REQUIREMENTS, MainMenuView.this.pagerView.getPagerAdapter().firstPageFlag); }

        private void openCrewGroup(OrderScreen screen, int index) { selectPage(screen, index); }

        private void openPreOrderTime() { selectPage(OrderScreen.SELECTING_PRE_ORDER_TIME, MainMenuView.this.pagerView.getPagerAdapter().pagerMode); }

        /**
         * Both suggestion screens share expandToMainPosition.
         */
        private void openComboAddresses() { expandToMainPosition(); }

        private void openBonus() { transitionToBottomPanel(OrderScreen.BONUS_SELECT, MainMenuView.this.bonusView); }

        private void openTrackList() { resetMainContainers(); }

        private void openPhoneToDial() { transitionToListPanel(OrderScreen.ADDING_PHONE, MainMenuView.this.phoneToDialView); }

        private void openPreScreen() { showPreScreen(); }

        private void openCodeInput() { transitionToListPanel(OrderScreen.CODE_INPUT, MainMenuView.this.referralCodeView); }

        private void openCrewSelector() { showSelectingCrewTransition(); }

        /**
         * Departure and arrival full-screen search share collapseToBottomPosition.
         */
        private void openDepartureAddress() { collapseToBottomPosition(); }

        private void openArrivalAddress() { collapseToBottomPosition(); }

        private void openAddressDetails(OrderScreen screen, View view) { transitionToListPanel(screen, view); }

        private void openStopDetails(OrderScreen screen, View view) { showStopsListTransition(); }

        private void openNothingSelected() { applyTrackedState(); }

        private void openCrewGroupDetail() { showCrewTypesPanel(); }

        private void openAuction() { showAuction(); }

        // Static forwarders to the controller's transition methods.
        static void accessOpenCrewTypes(MainMenuStateController controller) {
            controller.openCrewTypes();
        }

        private void restoreBottomPanel() {
            MainMenuView.this.bottomView
                    .setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        static void accessOpenPaymentOptions(MainMenuStateController controller) {
            controller.openPaymentOptions();
        }

        /**
         * End step of the page change: the bottom panel gets the pre-screen background, crew types
         * leave, and the footer is set ready with true.
         */
        private void finishPreOrderTransition() {
            MainMenuView.this.bottomView.setPreScreenBackground(true);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.paymentTabsView);
            setNeedToUseAnimation(true);
            MainMenuView.this.bottomView.setFooterReady(!(false));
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
            MainMenuView.this.crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
        }

        static void accessOpenPreOrderTime(MainMenuStateController controller) {
            controller.openPreOrderTime();
        }

        /**
         * First step of the animated bus screen. The main container is emptied and crew types are
         * placed. The track is cleared, and without routes the addresses are reset as well. The
         * owner gets STOPS_BUSES_ADDRESSES when routes exist, MAIN_SCREEN_CREWS otherwise.
         * backEnabled is set at the end.
         */
        private void showMainScreenCrews() {
            final boolean needToListenPassing = RouteRepository.getInstance().isAvailable();
            clearContainer(R.id.main_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.mainContainer);
            if (MainMenuView.this.previousDisplayingType ==
                    OrderScreen.SELECTING_CREW_TYPE) {
                MainMenuView.this.updateBottomPanel();
            }
            MainMenuView.this.prepareCrewTypes();

            if (!isViewInContainer(R.id.crew_types_view_container,
                    MainMenuView.this.crewTypesView)) {
                showInContainer(R.id.crew_types_view_container,
                        MainMenuView.this.crewTypesView);
            }

            if (!isViewInContainer(R.id.bottom_view_container,
                    MainMenuView.this.bottomView)) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
                showInContainer(R.id.bottom_view_container,
                        MainMenuView.this.bottomView);
            }

            MainMenuView.this.bottomContainer.setVisibility(View.GONE);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onBonusChanged();
            }

            OrderController.getInstance().clearTrack();
            if (!needToListenPassing) {
                OrderController.getInstance().resetAddresses();
            }

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onBonusChanged();
                MainMenuView.this.listener.onCrewTypesUpdated(false);
                MainMenuView.this.listener.onFilterApplied(needToListenPassing ?
                        MapScreenContext.STOPS_BUSES_ADDRESSES :
                        MapScreenContext.MAIN_SCREEN_CREWS);
            }

            if (MainMenuView.this.crewTypesView.getVisibility() != View.VISIBLE) {
                MainMenuView.this.crewTypesView
                        .setVisibility(View.VISIBLE);
            }

            MainMenuView.this.updateBottomPanel();

            if (MainMenuView.this.allowSelection &&
                    RouteRepository.getInstance().isAvailable() &&
                    MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onCommentChanged();
                MainMenuView.this.listener.onRequirementsChanged();
            }

            MainMenuView.this.backEnabled = true;
        }

        static void accessOpenComboAddresses(MainMenuStateController controller) {
            controller.openComboAddresses();
        }

        private void hidePanelsAndClearMain() {
            MainMenuView.this.bottomView
                    .setVisibility(View.INVISIBLE);
            MainMenuView.this.pagerView.setVisibility(View.INVISIBLE);
            clearContainer(R.id.main_view_container);
        }

        static void accessOpenBonus(MainMenuStateController controller) {
            controller.openBonus();
        }

        private void restoreAllPanels() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.paymentTabsView);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.crewTypesContainer);
            MainMenuView.this.bottomView.setAlpha(1.0f);
            MainMenuView.this.pagerView.setAlpha(1.0f);
            MainMenuView.this.crewTypesView.setAlpha(1.0f);
            MainMenuView.this.addressesView.setAlpha(1.0f);
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView.this.pagerView.setVisibility(View.VISIBLE);
            MainMenuView.this.crewTypesView.setVisibility(View.VISIBLE);
            MainMenuView.this.addressesView.setVisibility(View.VISIBLE);
            MainMenuView.this.crewTypesView.setVisibility(View.VISIBLE);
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

        private void collapseCrewTypesIfMultiAddress() {
            if (!OrderController.getInstance().isMultiAddressEnabled()) {
                return;
            }
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.paymentTabsView);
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

        private void clearBottomIfNoCrewGroupLink() {
            if (!MainMenuView.this.stateController.hasCrewGroupLink()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        static void accessOpenCrewSelector(MainMenuStateController controller) {
            controller.openCrewSelector();
        }

        private void showBottomSeparatorAndPanel() {
            MainMenuView.this.bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            clearContainer(R.id.crew_types_view_container);
            if (MainMenuView.this.stateController.hasCrewGroupLink()) {
                if (!isViewInContainer(R.id.bottom_view_container,
                        MainMenuView.this.bottomView)) {
                    showInContainer(R.id.bottom_view_container,
                            MainMenuView.this.bottomView);
                }
            }
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private boolean isSelectingOrderOptions() {
            return OrderController.getInstance()
                    .isPaymentEnabled() && OrderController.getInstance().isEntranceFieldTypeTwo() &&
                    (MainMenuView.this.previousDisplayingType ==
                            OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                            MainMenuView.this.previousDisplayingType ==
                                    OrderScreen.SELECTING_REQUIREMENTS ||
                            MainMenuView.this.previousDisplayingType ==
                                    OrderScreen.SELECTING_PRE_ORDER_TIME);
        }

        static void accessOpenDepartureAddress(MainMenuStateController controller) {
            controller.openDepartureAddress();
        }

        private void fadeInBottomSeparator() {
            MainMenuView.this.bottomView.fadeInSeparator();
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.finishBottomPanelReveal();
        }

        static void accessOpenArrivalAddress(MainMenuStateController controller) {
            controller.openArrivalAddress();
        }

        private void hideAdditionalGroup() {
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        static void accessOpenAddressDetails(MainMenuStateController controller, OrderScreen screen, View view) {
            controller.openAddressDetails(screen, view);
        }

        private void hidePreOrderAndClearTopPanel() {
            MainMenuView.this.paymentTabsView.setVisibility(View.GONE);
            if (MainMenuView.this.previousDisplayingType ==
                    OrderScreen.NOTHING_SELECTED &&
                    MainMenuView.this.topPanel.getChildAt(0) != null) {
                clearContainer(MainMenuView.this.topPanel.getId());
            }
        }

        static void accessOpenStopDetails(MainMenuStateController controller, OrderScreen screen, View view) {
            controller.openStopDetails(screen, view);
        }

        private void revealBottomSeparator() {
            MainMenuView.this.bottomView.fadeInSeparator();
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.finishBottomPanelReveal();
        }

        static void accessOpenNothingSelected(MainMenuStateController controller) {
            controller.openNothingSelected();
        }

        private void collapseAdditionalGroup() {
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        static void accessOpenCrewGroupDetail(MainMenuStateController controller) {
            controller.openCrewGroupDetail();
        }

        private void hidePreOrderView() {
            MainMenuView.this.paymentTabsView.setVisibility(View.GONE);
        }

        static void accessOpenAuction(MainMenuStateController controller) {
            controller.openAuction();
        }

        private void attachTransparentPanels() {
            MainMenuView.this.crewTypesView.setAlpha(0);

            if (MainMenuView.this.stateController.isCrewVisible()) {
                if (!isViewInContainer(R.id.crew_types_view_container,
                        MainMenuView.this.crewTypesView)) {
                    showInContainer(R.id.crew_types_view_container,
                            MainMenuView.this.crewTypesView);
                }
            }

            MainMenuView.this.bottomView.setAlpha(0);
            if (!isViewInContainer(R.id.bottom_view_container,
                    MainMenuView.this.bottomView)) {
                showInContainer(R.id.bottom_view_container,
                        MainMenuView.this.bottomView);
            }
        }

        private void hideBottomPanelAndPager() {
            MainMenuView.this.bottomView
                    .setVisibility(View.INVISIBLE);
            MainMenuView.this.pagerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Openers of the special transport screens; their end callbacks come from OrdersPanelState.
     */
    private class StateTransitions {

        private void fadeInSeparatorForWorkTime() {
            MainMenuView.this.bottomView.fadeInSeparator();
        }

        private void clearMainForWorkTime() {
            clearContainer(R.id.main_view_container);
        }

        private void hideNextButtonForWorkTime() {
            MainMenuView.this.bottomView
                    .setNextButtonVisible(false);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void showAdditionalGroupForAvailableTransport() {
            ViewAnimationUtils
                    .hideHeight(MainMenuView.this.bottomView.getAdditionalGroup());
            ViewAnimationUtils.setWrapContentHeight(MainMenuView.this.crewTypesContainer);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void finishAvailableTransportTransition() {
            clearContainer(R.id.main_view_container);
            MainMenuView.this.bottomView.setNextButtonVisible(true);
            MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1.0f);
            MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
        }

        private void finishEntranceTransition() {
            MainMenuView.this.bottomView
                    .setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * The comment panel is placed at once, the animator moves to TOP_POSITION and the drag is
         * bound to the main container.
         */
        private void openCommentView() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();
            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.commentView)) {
                showInContainer(R.id.main_view_container,
                        MainMenuView.this.commentView);
                MainMenuView.this.dragAnimator.setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.bindChildView(MainMenuView.this.mainContainer);
            }
        }

        /**
         * Coming back from the special transport comment screen, or with animation off, the
         * options panel is placed at once and the animation flag is turned back on for the next
         * change.
         */
        private void openJaldaToOptions() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.extraInfoView)) {

                if (!MainMenuView.this.isCommentShownState() && getNeedToUseAnimation()) {

                    MainMenuView.this.invoiceShown = true;

                    Queue<Runnable> startAnimationList;

                    if (MainMenuView.this.previousDisplayingType ==
                            OrderScreen.NOTHING_SELECTED ||
                            MainMenuView.this.previousDisplayingType ==
                                    OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                            MainMenuView.this.previousDisplayingType ==
                                    OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        MainMenuView.this.hideMainControls();

                        startAnimationList = MainMenuView.this.stateController
                                .createFadeAnimation(true, null);
                    } else {
                        startAnimationList = MainMenuView.this.stateController.createQueue();
                    }

                    Queue<Runnable> endAnimationList = MainMenuView.this.stateController
                            .createStateAnimations(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                                    null, this::finishJaldaToOptionsTransition);

                    MainMenuView.this.animationQueueRunner.start(endAnimationList, startAnimationList,
                            ordersPanelState.extraInfoTransition());
                } else {
                    showInContainer(R.id.main_view_container,
                            MainMenuView.this.extraInfoView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        /**
         * Animated, three callbacks fade the separator, clear the main container and hide the next
         * button, and the end callback places the transport types panel. The clearing step also
         * calls showAvailableJaldaTo, which moves on to the available transport list.
         */
        private void openAddingJaldaTo() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            MainMenuView.this.hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.transportTypeView)) {

                if (!getNeedToUseAnimation()) {
                    showInContainer(R.id.main_view_container,
                            MainMenuView.this.transportTypeView);
                } else {
                    Queue<Runnable> startAnimationList = MainMenuView.this.stateController
                            .createQueue();

                    Queue<Runnable> endAnimationList = MainMenuView.this.stateController
                            .createStateAnimations(OrderScreen.ADDING_SPECIAL_TRANSPORT,
                                    this::fadeInSeparatorForAddingTransport,
                                    this::finishAddingTransportTransition,
                                    this::hideNextButtonForAddingTransport);

                    MainMenuView.this.animationQueueRunner.start(endAnimationList, startAnimationList,
                            ordersPanelState.transportTypesTransition());
                }
            }
        }

        private void finishJaldaToOptionsTransition() {
            MainMenuView.this.bottomView
                    .setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void fadeInSeparatorForAddingTransport() {
            MainMenuView.this.bottomView.fadeInSeparator();
        }

        /**
         * Switching to the available transport screen here changes displayingType while the adding
         * animation is still running.
         */
        private void finishAddingTransportTransition() {
            clearContainer(R.id.main_view_container);
            MainMenuView.this.showAvailableJaldaTo();
        }

        private void hideNextButtonForAddingTransport() {
            MainMenuView.this.bottomView
                    .setNextButtonVisible(false);
            MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void openRequirementsList() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.requirementsListView)) {
                showInContainer(R.id.main_view_container,
                        MainMenuView.this.requirementsListView);
                MainMenuView.this.dragAnimator.setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.bindChildView(MainMenuView.this.mainContainer);
            }
        }

        /**
         * Without animation nothing is placed. The animated path runs prepareTransition and
         * updateBottomPanel a second time before building its queues.
         */
        private void openJaldaToWorkTime() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.jaldaToRequestView)) {

                if (getNeedToUseAnimation()) {
                    MainMenuView.this.prepareTransition();
                    MainMenuView.this.updateBottomPanel();

                    MainMenuView.this.hideKeyboard(MainMenuView.this);

                    Queue<Runnable> startAnimationList = MainMenuView.this.stateController
                            .createQueue();

                    Queue<Runnable> endAnimationList = MainMenuView.this.stateController
                            .createStateAnimations(
                                    OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                    this::fadeInSeparatorForWorkTime,
                                    this::clearMainForWorkTime,
                                    this::hideNextButtonForWorkTime);

                    MainMenuView.this.animationQueueRunner.start(endAnimationList, startAnimationList,
                            ordersPanelState.jaldaToRequestTransition());
                }
            }

        }

        /**
         * The work types panel is placed at once at TOP_POSITION.
         */
        private void openWorkTypes() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.workTypesView)) {
                showInContainer(R.id.main_view_container,
                        MainMenuView.this.workTypesView);
                MainMenuView.this.dragAnimator.setPositionType(
                        BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.bindChildView(MainMenuView.this.mainContainer);
            }
        }

        /**
         * Without animation the menu panel is placed at once. Otherwise the additional group
         * opens, the main container clears, and the end callback places the menu.
         */
        private void openAvailableJaldaTo() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            MainMenuView.this.hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.jaldaToMenuView)) {

                if (!getNeedToUseAnimation()) {
                    showInContainer(R.id.main_view_container,
                            MainMenuView.this.jaldaToMenuView);
                    return;
                }
                Queue<Runnable> startAnimationList = MainMenuView.this.stateController
                        .createQueue();

                Queue<Runnable> endAnimationList = MainMenuView.this.stateController
                        .createStateAnimations(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                this::showAdditionalGroupForAvailableTransport,
                                this::finishAvailableTransportTransition);

                MainMenuView.this.animationQueueRunner.start(endAnimationList, startAnimationList,
                        ordersPanelState.jaldaToMenuTransition());

            }
        }

        private void openAddingEntrance() {
            MainMenuView.this.prepareTransition();
            MainMenuView.this.updateBottomPanel();

            MainMenuView.this.hideKeyboard(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container,
                    MainMenuView.this.stopsMenuView)) {

                if (getNeedToUseAnimation()) {
                    MainMenuView.this.hideMainControls();

                    Queue<Runnable> startAnimationList = MainMenuView.this.stateController
                            .createFadeAnimation(true, null);

                    Queue<Runnable> endAnimationList = MainMenuView.this.stateController
                            .createStateAnimations(
                                    OrderScreen.ADDING_ENTRANCE, null, this::finishEntranceTransition);

                    MainMenuView.this.animationQueueRunner.start(endAnimationList, startAnimationList,
                            MainMenuView.this.screenTransitions.entranceTransition());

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

        private PropertyAnimator.EndListener mainTransition() {
            return this::resetState;
        }

        private PropertyAnimator.EndListener combinedInfoTransition() {
            return this::showCombinedInfo;
        }

        private PropertyAnimator.EndListener trackListTransition() {
            return this::showTrackList;
        }

        private PropertyAnimator.EndListener viewTransition(View view) {
            return () -> showView(view);
        }

        private PropertyAnimator.EndListener ordersListTransition() {
            return this::showOrdersList;
        }

        private PropertyAnimator.EndListener comboAddressesTransition() {
            return this::showComboAddresses;
        }

        private PropertyAnimator.EndListener crewSelectTransition() {
            return this::showCrewSelector;
        }

        private PropertyAnimator.EndListener crewDetailTransition() {
            return this::showCrewDetails;
        }

        private PropertyAnimator.EndListener resetTransition() {
            return this::resetState;
        }

        private PropertyAnimator.EndListener selectedPageTransition(OrderScreen page, int pageIndex) {
            return () -> showSelectedPage(pageIndex, page);
        }

        private PropertyAnimator.EndListener auctionTransition() {
            return this::showAuction;
        }

        private PropertyAnimator.EndListener hideAuctionTransition() {
            return this::hideAuction;
        }

        private PropertyAnimator.EndListener invoiceAmountTransition() {
            return this::showInvoiceAmount;
        }

        private PropertyAnimator.EndListener routeTransportTransition() {
            return this::showRouteTransport;
        }

        private PropertyAnimator.EndListener stopsListTransition() {
            return this::showStopsList;
        }

        private PropertyAnimator.EndListener transportDetailTransition() {
            return this::showTransportDetails;
        }

        // The partner, frame partner, offer and become-driver screens show the partner web page.
        private PropertyAnimator.EndListener partnerTransition() {
            return () -> showView(partnerWebView);
        }

        // The entrance is entered in the address details view.
        private PropertyAnimator.EndListener entranceTransition() {
            return this::showAddressDetails;
        }

        /**
         * End step for the entrance: the address details sit at TOP_POSITION with dragging off,
         * and the entrance field is focused after a delay when animationEnabled.
         */
        private void showAddressDetails() {
            showInContainer(R.id.main_view_container, addressDetailsView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            if (animationEnabled) {
                addressDetailsView.focusEntranceDelayed();
            }
            bottomView.onAttached();
            v5CrewGroupShown = false;
        }

        /**
         * Turns drag handling back on and activates the combined order panel.
         */
        private void showCombinedInfo() {
            showInContainer(R.id.main_view_container, combinedOrderView);
            setTabsAndButtonDisplayingType(OrderScreen.COMBINED_INFO);
            isRouteLoading = true;
            isTouchEnabled = true;
            combinedOrderView.setActive(true);
            combinedOrderView.onScrollChanged();
        }

        /**
         * Places the track list at the top with dragging off and the indicator hidden.
         */
        private void showTrackList() {
            showInContainer(R.id.main_view_container, trackListView);
            trackListView.onAttached();
            setIndicatorVisibility(View.GONE);
            AnalyticsTracker.getInstance().logTariffEvent();
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            isMenuExpanded = false;
        }

        private void showView(View view) {
            showInContainer(R.id.main_view_container, view);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showOrdersList() {
            showInContainer(R.id.main_view_container, requirementView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showComboAddresses() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showCrewSelector() {
            showInContainer(R.id.main_view_container, crewTypeDetailsView);
            AnalyticsTracker.getInstance().logEventWithBundle("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        /**
         * Places the super group view or the crew group pager, chosen by isSuperGroupSelected. The
         * super group view lets the menu drag, while the pager takes the drag itself.
         * BOTTOM_POSITION is kept; any other position becomes MAIN_POSITION.
         */
        private void showCrewDetails() {
            MainMenuView.this.hideKeyboard(MainMenuView.this);
            OverScrollContainer detailView = getCrewDetailView();
            showInContainer(R.id.main_view_container, detailView);
            if (detailView instanceof CrewTypeMenuView) {
                attachCrewGroupView();
            } else if (detailView instanceof CrewGroupDetailInfoPagerView) {
                attachDragInterception();
            }
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }

        private void refreshLayout() {
            bottomView.requestLayout();
            bottomView.invalidate();
        }

        /**
         * End of the animated return to the main screen. The overlay and top close, the route is
         * reset and redrawn, drag handling turns off, and the bottom panels fade in unless in
         * compact mode. The animator is set to MAIN_SCREEN, a bottom panel refresh is posted and
         * the height measurements restart.
         */
        private void resetState() {
            collapseMenus();
            MainMenuView.this.hideKeyboard(MainMenuView.this);
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
            if (routeDrawer != null) {
                routeDrawer.resetRoute();
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }
            isRouteLoading = false;
            isTouchEnabled = false;
            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAlpha(bottomPanel, 1f);
                ViewAnimationUtils.animateAlpha(bottomView, 1f);
            }
            resetCrewGroupView();
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            bottomView.post(bottomView::onAttached);
            resetHeightOverrides();
            resetCrewGroupView();
        }

        /**
         * End step of a page change with payment: the pager page shows at the top, crew types
         * leave, and the tab and dragging follow the page.
         */
        private void showSelectedPage(int pageIndex, OrderScreen page) {
            showInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.animateAlpha(topPanel, 1f);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            if (page == OrderScreen.SELECTING_REQUIREMENTS) {
                showRequirementsViews();
            } else if (page == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                showPaymentViews();
            }
        }

        private void showAuction() {
            showInContainer(R.id.main_view_container, auctionAmountView);
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            isRouteLoading = false;
            isTouchEnabled = false;
        }

        private void hideAuction() {
            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(false);
            }
        }

        private void showInvoiceAmount() {
            showInContainer(R.id.main_view_container, paymentAmountView);
            setTabsAndButtonDisplayingType(OrderScreen.INVOICE_AMOUNT);
            isRouteLoading = false;
            isTouchEnabled = false;
        }

        /**
         * Places the stops menu at the top with dragging off and allowSelection false.
         */
        private void showRouteTransport() {
            showInContainer(R.id.main_view_container, stopsMenuView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            setNeedToLoadRouteTransport(false);
        }

        private void showStopsList() {
            showInContainer(R.id.main_view_container, stopDetailView);
            setTabsAndButtonDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            isRouteLoading = false;
            isTouchEnabled = false;
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
        }

        private void showTransportDetails() {
            MainMenuView.this.hideKeyboard(MainMenuView.this);
            showInContainer(R.id.main_view_container, stopDetailView);
            attachDragInterception();
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }
    }

    /**
     * Multi-address variants of the main screen and page end steps.
     */
    private class CrewPanelState {

        private PropertyAnimator.EndListener mainTransition() {
            return this::showMainPanel;
        }

        private PropertyAnimator.EndListener selectedPageTransition(OrderScreen type, int stateIndex) {
            return () -> showSelectedPanel(stateIndex, type);
        }

        /**
         * Same cleanup as resetState, but it also places the addresses and crew types panels and
         * does not reset the route.
         */
        private void showMainPanel() {
            collapseMenus();
            MainMenuView.this.hideKeyboard(MainMenuView.this);

            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);

            showInContainer(R.id.main_view_container, addressesView);
            if (stateController.isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            isRouteLoading = false;
            isTouchEnabled = false;

            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }

            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAlpha(bottomPanel, 1f);
                ViewAnimationUtils.animateAlpha(bottomView, 1f);
            }
            resetHeightOverrides();
            resetCrewGroupView();
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        }

        /**
         * Unlike showSelectedPage, it leaves the crew types container as is, fades in the bottom
         * panel and refreshes the tabs.
         */
        private void showSelectedPanel(int pageIndex, OrderScreen page) {
            showInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimationUtils.animateAlpha(topPanel, 1f);
            ViewAnimationUtils.animateAlpha(bottomView, 1f);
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

        private PropertyAnimator.EndListener transportTypesTransition() {
            return this::showTransportTypes;
        }

        private PropertyAnimator.EndListener jaldaToMenuTransition() {
            return this::showJaldaToMenu;
        }

        private PropertyAnimator.EndListener jaldaToRequestTransition() {
            return this::showJaldaToRequest;
        }

        private PropertyAnimator.EndListener extraInfoTransition() {
            return this::showExtraInfo;
        }

        /**
         * The indicator shows only with more than one active crew type; a null list or a single
         * type hides it, while 3 types show it.
         */
        private void showTransportTypes() {
            showInContainer(R.id.main_view_container, transportTypeView);
            attachDragInterception();

            List activeTypes = CrewTypeManager.getInstance().getCrewTypes(false);
            setIndicatorVisibility(activeTypes == null || activeTypes.size() <= 1 ? View.GONE : View.VISIBLE);

            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToMenu() {
            showInContainer(R.id.main_view_container, jaldaToMenuView);
            prepareJaldaToMenu();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToRequest() {
            showInContainer(R.id.main_view_container, jaldaToRequestView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            invoiceShown = false;
        }

        private void showExtraInfo() {
            showInContainer(R.id.main_view_container, extraInfoView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }
    }
}
