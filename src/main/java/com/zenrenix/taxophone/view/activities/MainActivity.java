/*
 * Runs the order-making screen. onCreate builds the order menu, finds the pin and attaches a map
 * when the map setup gives one. The activity then listens to both: menu events become map changes
 * (markers, route, padding), and map events become pin, menu and cost refreshes. Cost, order and
 * bundle requests run on the io scheduler, answer on the main thread and sit in one
 * CompositeDisposable disposed in onDestroy. Crew polling runs only between onResume and onPause.
 * The orderInProgress flag spans the checks, the creation and its answer, so repeated order
 * requests are dropped until an answer handler clears it.
 */
package com.zenrenix.taxophone.view.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import address.model.AddressFocus;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.OrderScreen;
import addressmap.CreateOrderMapSetup;
import app.client.ClientInfoRepository;
import app.crews.SettingsStore;
import app.dialog.AttrErrorDialog;
import app.dialog.InsufficientFundsDialog;
import app.dialog.SelectCrewDialog;
import app.log.AppLogger;
import app.order.OrderController;
import app.promotion.PromotionRepository;
import app.rx.schedulers.IoScheduler;
import crewtypes.CrewTypeManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import requirements.RequirementsRepository;
import settings2.JaldaToRepository;

/**
 * Main screen: the map chosen by MapSettings under the order menu, inside the drawer menu.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        BaseMapView.MapListener {

    /**
     * Read by openMenuIfAsked. Only launchWithMenu puts it, and a missing extra counts as false,
     * so launch and open leave the menu as it is.
     */
    private static final String EXTRA_OPEN_MENU = "open_menu";
    /**
     * One duration serves the fades and the height animation, so the parts of a panel change that
     * start together also end together.
     */
    private static final long PANEL_ANIMATION_MS = 250L;
    /**
     * The fragment tag that showSelectCrewDialog shows the crew dialog under.
     */
    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    /**
     * Holds the cost, order and bundle requests. Disposing it in onDestroy drops their answers, so
     * no handler touches the views of a destroyed screen. The crew polling is kept apart because
     * it is disposed and made again on every pause and resume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    // The crews near the order being made, polled while the screen is shown.
    private Disposable crewsSubscription;
    private MainMenuView mainMenuView;
    private BaseMapView mapView;
    private PinView pinView;
    /**
     * Set from outside through setPendingAddressSelection and used once. onResume clears it before
     * opening the address selection, so a later return does not reopen it.
     */
    private boolean pendingAddressSelection;
    // Set while the checks run and the order is being created, so a second request is ignored.
    private boolean orderInProgress;
    private View locationButton;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back a running main screen and closes the screens above
        // it. That instance receives the intent in onNewIntent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens the main screen with the order menu expanded.
     */
    public static void launchWithMenu(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is read in both onCreate and onNewIntent, so the menu opens whether the screen
        // is created or reused.
        intent.putExtra(EXTRA_OPEN_MENU, true);
        context.startActivity(intent);
    }

    /**
     * Opens a fresh main screen in a new task, after an order or a bundle has finished.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task first, so the new main screen is the only
        // activity left in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Lets code in this package reach the order menu of a given screen.
     */
    static MainMenuView getMainScreen(MainActivity activity) {
        return activity.mainMenuView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuMode.MAIN_ACTIVITY);
        initLayout(R.layout.activity_main);

        // The menu and the pin are there before the map is attached: the map tells its listener
        // of its first state while it is being set up.
        mainMenuView = new MainMenuView(this);
        mainMenuView.setListener(this);
        replaceViewById(R.id.main_activity_view_container, mainMenuView);
        pinView = findViewById(R.id.map_position_pin);
        // attachMap can return null. Then the map container keeps its own view, the pin is hidden,
        // and every later use of mapView checks for null.
        mapView = new CreateOrderMapSetup().attachMap(this, this);
        if (mapView != null) {
            replaceViewById(R.id.main_activity_map_view_container, mapView);
        }
        // Without a map the pin has no position to mark.
        pinView.setVisibility(mapView != null ? View.VISIBLE : View.GONE);
        // The crew types the loading screen left in the cache go into the menu's crew types panel.
        if (CrewTypeManager.getInstance().hasCrewTypes()) {
            mainMenuView.onCrewTypesLoaded();
        }
        // The menu's views (the order steps' pager among them) are set up for the selected service.
        mainMenuView.resetAllViews();
        locationButton = findViewById(R.id.main_activity_location_button);
        // Without a map, moveMapToCurrentLocation still asks for the location but drops it.
        locationButton.setOnClickListener(view -> moveMapToCurrentLocation());

        signInAnonymously();
        // The link's addresses are applied only once the promotion repository has its compare
        // link; otherwise this start skips them.
        if (PromotionRepository.getInstance().isCompareLinkInitialized()) {
            applyLinkAddresses();
        }
        checkReferralStatus();
        // Reads the intent that created the screen; later intents arrive through onNewIntent.
        openMenuIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openMenuIfAsked(intent);
    }

    private void openMenuIfAsked(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_OPEN_MENU, false)) {
            mainMenuView.expand();
        }
    }

    /**
     * A delivery crew type needs its addresses: the address selection opens once the screen is
     * back in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            // Each lifecycle call is passed on to the map, which exists only when attachMap
            // returned one.
            mapView.onResume();
        }
        // A new polling subscription is made on each resume. onPause disposed the previous one, so
        // one poll runs at a time.
        followCrews();
        // Other screens (sign-in, payment methods, an order) may have changed what the menu shows.
        mainMenuView.refreshAllViews();
        if (pendingAddressSelection) {
            // Cleared before onAddressClick, so a selection that leaves and comes back to this
            // screen is not opened twice.
            pendingAddressSelection = false;
            mainMenuView.onAddressClick();
        }
    }

    @Override
    protected void onPause() {
        // The menu pauses first, then the map, then polling stops, and only then does the base
        // class pause.
        mainMenuView.onPaused();
        if (mapView != null) {
            mapView.onPause();
        }
        // Polling stops while the screen is not shown; onResume starts a new one.
        crewsSubscription.dispose();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Disposed first, so no cost or creation answer reaches the menu after releaseViews.
        disposables.dispose();
        mainMenuView.releaseViews();
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Back first closes the menu's open panel; only on the main screen it leaves.
     */
    @Override
    public void onBackPressed() {
        // tryCloseTopPanel reports whether it closed a panel. Only when none was open does back
        // reach the base class.
        if (!mainMenuView.tryCloseTopPanel()) {
            super.onBackPressed();
        }
    }

    /**
     * Polls the crews available for the order being made (SettingsStore.observeCrews, the list
     * that the menu's crew list and the order checks read); each answer goes to the map and to the
     * menu's crew views.
     */
    private void followCrews() {
        // Observed on the main thread because onCrewsLoaded changes views. The emitted list itself
        // is not used: the map and the menu read the crews again when refreshed. An error is only
        // logged and ends this subscription until the next resume.
        crewsSubscription = SettingsStore.getInstance().observeCrews()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> onCrewsLoaded(), error -> AppLogger.getInstance().logException((Throwable) error));
    }

    private void onCrewsLoaded() {
        if (mapView != null) {
            // On every polling answer the markers refresh, then the crews view, then the passenger
            // view.
            mapView.refreshMarkers();
        }
        mainMenuView.refreshCrewsView();
        mainMenuView.resetPassengerView();
    }

    private void moveMapToCurrentLocation() {
        requestGoogleLocation(location -> {
            if (mapView != null) {
                // Without a map the received location is dropped.
                mapView.moveCamera(new MapGeoPosition(location), true);
            }
        }, true);
    }

    public void setPendingAddressSelection(boolean pending) {
        pendingAddressSelection = pending;
    }

    public void showErrorMessage(int resId) {
        // The snackbar is anchored in the screen's root view group.
        showSnackbarById(findViewById(R.id.main_activity_view_group), resId, false);
    }

    /**
     * Asks the server for the preliminary cost again; a failure offers retry or cancel.
     */
    void requestOrderCost() {
        // The cost shows as indeterminate from here until onOrderCostLoaded clears it. Each call
        // adds a new request without ending one still running.
        mainMenuView.setIndeterminateCostState(true);
        disposables.add(OrderController.getInstance().getPreliminaryCostDefault()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onOrderCostLoaded((OrderPreliminaryInfo) info), error -> onOrderCostFailed((Throwable) error)));
    }

    private void onOrderCostLoaded(OrderPreliminaryInfo info) {
        // Stored in the controller first, because refreshCrewTypes and updateBonuses show what the
        // controller holds.
        OrderController.getInstance().setPreliminaryInfo(info);
        mainMenuView.setIndeterminateCostState(false);
        mainMenuView.refreshCrewTypes();
        // The bonus that may be spent follows the cost; the pin shows the crews' arrival time.
        mainMenuView.updateBonuses();
        pinView.refreshPoint(true);
    }

    private void onOrderCostFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        // The pin stops waiting for the answer. The changed-cost dialog gets a ScreenListener for
        // this screen to act on its buttons.
        pinView.cancelRequest();
        showOrderCostChangedDialog(new ScreenListener(this));
    }

    @Override
    protected void onOfferDialogClosed() {
        // Closing the offer dialog makes the order button usable again.
        mainMenuView.setOrderButtonEnabled(true);
    }

    @Override
    protected void openAgreementOffer() {
        com.zenrenix.taxophone.ui.agreement.AgreementActivity.start(this);
    }

    @Override
    protected void onAuctionCostOutOfRange() {
        // An auction price out of range is handed to the menu as an auction click, as if the user
        // had tapped it.
        mainMenuView.onAuctionClick();
    }

    @Override
    protected void onPaymentResult() {
        mainMenuView.onPaymentsUpdated();
    }

    /* MainMenuView.MainMenuListener: the order menu tells the screen what it needs. */

    /**
     * Runs the order checks, then creates the order and opens its status screen.
     */
    @Override
    public void onOrderRequested() {
        // A second tap while the checks or the creation run returns here. For example, two quick
        // taps give one check and one order.
        if (orderInProgress) {
            return;
        }
        orderInProgress = true;
        onLoadingChanged(true);
        // On success the flag stays set through createOrder until onOrderCreated or
        // onOrderCreateFailed clears it. On failure it is cleared here, together with the button.
        checkOrder(success -> {
            if (success) {
                createOrder();
            } else {
                orderInProgress = false;
                onLoadingChanged(false);
            }
        });
    }

    private void createOrder() {
        // The answer carries either the created order or the server's reason for refusing it.
        disposables.add(OrderController.getInstance().createOrder()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> onOrderCreated((OrderForCreatingResponse) created),
                        error -> onOrderCreateFailed((Throwable) error)));
    }

    /**
     * The server's answer: a created order opens its status screen; a refusal shows the dialog made
     * for it (or its message) and the screen stays on the order.
     */
    private void onOrderCreated(OrderForCreatingResponse response) {
        // Cleared before the branches, so any refusal leaves the order button usable again.
        orderInProgress = false;
        onLoadingChanged(false);
        // Branches are tried in this order and the first match wins; a success also needs an order
        // id. For example, a response flagged both insufficient funds and negative balance goes to
        // showFundsRefusal(true). A response matching nothing shows the network error.
        if (response.isOrderSuccessfullyCreated() && response.getOrderId() != null) {
            SelectCrewActivity.start(this);
        } else if (response.isClientInBlackList()) {
            showBlackListDialog();
        } else if (response.isClientNotRegistered()) {
            showNotRegisteredDialog();
        } else if (response.isMobileAppNotAvailable()) {
            showNotAllowedDialog();
        } else if (response.isInsufficientFunds() || response.isNegativeBalance()) {
            showFundsRefusal(response.isNegativeBalance());
        } else if (response.isRouteSuggest()) {
            // The route dialog's first action reopens the address selection and its second creates
            // the order without the custom check; the last argument is null.
            showRouteDialog(response.data, () -> mainMenuView.onAddressClick(), this::createOrderAnyway, null);
        } else if (response.isIncorrectAttrValue()) {
            showAttrRefusal(response);
        } else if (response.isCrewWithIdNotFound()) {
            showErrorMessage(R.string.crews_not_found_warning_text_2);
        } else if (response.isCrewUnavailable()) {
            showErrorMessage(R.string.available_crews_no_available_crews);
        } else {
            showErrorMessage(R.string.dialog_network_error_msg);
        }
    }

    private void onOrderCreateFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        orderInProgress = false;
        onLoadingChanged(false);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    /**
     * Not enough funds, or a negative balance: top up opens the top-up screen, which brings the main
     * screen back; close leaves the order as it is.
     */
    private void showFundsRefusal(boolean negativeBalance) {
        // The funds dialog is told whether a current client is known.
        boolean clientExists = ClientInfoRepository.getInstance().getCurrentClient() != null;
        showInsufficientFundsDialog(negativeBalance, clientExists, true, new InsufficientFundsDialog.ActionListener() {
            @Override
            public void onAddFundsClicked() {
                // The top-up screen is given this screen and null.
                FundsFillingActivity.launchReturnToMain(MainActivity.this, null);
            }

            @Override
            public void onCloseClicked() {
                // The dialog closes itself; the order stays in the menu.
            }
        });
    }

    /**
     * An option's value the crew type does not take: OK drops those options and the menu shows the
     * order again with its new cost; the other button creates the order as it is when the server
     * allows it.
     */
    private void showAttrRefusal(OrderForCreatingResponse response) {
        // Without data the server's permission counts as false, so the dialog offers no way to
        // create the order as it is.
        boolean canCreateOrder = response.data != null && response.data.canCreateOrder;
        showAttributeValueErrorDialog(response.getIncorrectAttrMessage(), true, canCreateOrder,
                new AttrErrorDialog.AttrErrorListener() {
                    @Override
                    public void onOk() {
                        // The options of the selected crew type are cleared and the menu shows the
                        // new requirements; onRequirementsChanged then asks for the cost again.
                        RequirementsRepository.getInstance()
                                .clearForCrewType(CrewTypeManager.getInstance().getSelectedCrewType());
                        mainMenuView.onRequirementsUpdated();
                        onRequirementsChanged();
                    }

                    @Override
                    public void onCancel() {
                        // Where the server does not allow the order as it is, the second button
                        // only closes the dialog.
                        if (canCreateOrder) {
                            createOrderAnyway();
                        }
                    }
                });
    }

    /**
     * "Order anyway": the order goes again without the server's custom check.
     */
    private void createOrderAnyway() {
        // The custom check is turned off before the request. The flag and the button are set again
        // because onOrderCreated cleared them for the refusal.
        OrderController.getInstance().setNeedCustomValidate(false);
        orderInProgress = true;
        onLoadingChanged(true);
        createOrder();
    }

    @Override
    public boolean isOrderInProgress() {
        return orderInProgress;
    }

    /**
     * The invoice amount may be entered while no order is being sent.
     */
    @Override
    public boolean isInputValid() {
        return !orderInProgress;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // Loading disables the order button, and the end of loading enables it.
        mainMenuView.setOrderButtonEnabled(!loading);
    }

    @Override
    public void onCostRecalculated() {
        requestOrderCost();
    }

    @Override
    public void onShowMyOrders() {
        CurrentOrdersActivity.start(this, getActiveListType());
    }

    @Override
    public void onMenuHeightChanged(int height) {
        if (mapView != null) {
            // The map's bottom padding equals the menu's height, so the map lays out its content
            // above the menu; refreshMap then applies it.
            mapView.setBottomPadding(height);
            mapView.refreshMap();
        }
    }

    @Override
    public void updateMapPadding() {
        // getHeight returns 0 before the menu is laid out, so early calls set a padding of 0.
        onMenuHeightChanged(mainMenuView.getHeight());
    }

    @Override
    public void setMenuButtonVisible(boolean visible) {
        // The menu button here is the view with the company logo id.
        findViewById(R.id.taxi_company_logo).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLocationButtonVisible(boolean visible) {
        locationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void resetRoute() {
        if (mapView != null) {
            mapView.clearPendingTrack();
        }
    }

    @Override
    public void setRouteVisible(boolean visible) {
        if (visible) {
            redrawRoute();
        } else {
            resetRoute();
        }
    }

    @Override
    public void redrawRoute() {
        if (mapView != null) {
            mapView.updateMapState();
        }
    }

    /**
     * The map shows the markers of the menu's screen (crews, stops, the ordered crew...).
     */
    @Override
    public void onFilterApplied(MapScreenContext screenContext) {
        if (mapView != null) {
            // The type is set before the markers refresh and the state updates, so both use the
            // new type.
            mapView.setMarkersDisplayingType(screenContext);
            mapView.refreshMarkers();
            mapView.updateMapState();
        }
    }

    /**
     * An address is picked by moving the map under the pin.
     */
    @Override
    public void onAddressSelected(AddressFocus addressFocus, String searchHint) {
        if (mapView != null) {
            // The map picks the address at this focus by being moved. The search hint is not used
            // here.
            mapView.setAddressTypeToSelectByMoving(addressFocus);
            mapView.markGeocodeStartTime();
        }
    }

    @Override
    public void onAddressesMovedToBottom() {
        updateMapPadding();
    }

    @Override
    public void onCancelled() {
        if (mapView != null) {
            // null stops picking an address by moving the map.
            mapView.setAddressTypeToSelectByMoving(null);
        }
    }

    @Override
    public void onEditFinished() {
        // Ends the picking first, then asks for the cost of the edited order.
        onCancelled();
        requestOrderCost();
    }

    @Override
    public void onCrewTypeChanged() {
        // A change of crew type only redraws the route on the map.
        redrawRoute();
    }

    @Override
    public void onCrewTypeSelected() {
        redrawRoute();
    }

    @Override
    public void onCrewTypesUpdated(boolean enabled) {
        redrawRoute();
    }

    @Override
    public void onRouteSelected() {
        redrawRoute();
    }

    @Override
    public void onRouteCleared() {
        resetRoute();
    }

    /**
     * Bonus, payment, requirement and invoice changes all ask for the cost again, each as a new
     * request.
     */
    @Override
    public void onBonusChanged() {
        requestOrderCost();
    }

    @Override
    public void onBonusModeChanged(boolean enabled) {
        requestOrderCost();
    }

    @Override
    public void onPaymentSelected() {
        requestOrderCost();
    }

    @Override
    public void onRequirementsChanged() {
        requestOrderCost();
    }

    @Override
    public void onInvoiceAmountChanged(double amount) {
        requestOrderCost();
    }

    @Override
    public void onInvoiceCleared() {
        requestOrderCost();
    }

    @Override
    public void onPaymentMenuReloaded() {
        mainMenuView.onPaymentsUpdated();
    }

    /**
     * The map shows the markers of the menu's step: the pre-screen's crews, the crews around the
     * departure being picked, or the main screen's crews; other steps keep the map's markers.
     */
    @Override
    public void onScreenChanged(OrderScreen screen) {
        if (screen == OrderScreen.PRE_SCREEN) {
            onFilterApplied(MapScreenContext.PRE_SCREEN_CREWS);
        } else if (screen == OrderScreen.SELECTING_DEPARTURE_ADDRESS || screen == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            onFilterApplied(MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        } else if (screen == OrderScreen.NOTHING_SELECTED) {
            onFilterApplied(MapScreenContext.MAIN_SCREEN_CREWS);
        }
        // The padding is updated on every screen change, including the changes that keep the map's
        // markers.
        updateMapPadding();
    }

    @Override
    public void onMenuExpanded() {
        updateMapPadding();
    }

    @Override
    public void onMenuCollapsed() {
        updateMapPadding();
    }

    @Override
    public void onMenuShown() {
        // The location button shows with the menu and hides with it.
        setLocationButtonVisible(true);
    }

    @Override
    public void onMenuHidden() {
        setLocationButtonVisible(false);
    }

    @Override
    public void setPreScreenShown(boolean shown) {
        // While the pre-screen shows, the menu button is hidden.
        setMenuButtonVisible(!shown);
    }

    @Override
    public void setPreScreenButtonsShown(boolean shown) {
        setLocationButtonVisible(shown);
    }

    @Override
    public void onBackToMain() {
        redrawRoute();
    }

    @Override
    public void onCancelRequested() {
        onCancelled();
    }

    /**
     * The menu grows from its main view to a detail panel: the main view and the fading views go,
     * the detail view comes, the bottom part changes its height; the callback runs at the end.
     */
    @Override
    public void animateToDetails(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                                 View bottomView, int startHeight, int endHeight, PropertyAnimator.EndListener callback) {
        // All fades and the height change start together. Only the height animation calls back, so
        // the callback waits for it and not for the fades.
        fade(fromView, false);
        fade(fadingViews, false);
        fade(toView, true);
        animateHeight(bottomView, startHeight, endHeight, callback);
    }

    /**
     * The reverse of animateToDetails: back to the main view at the given bottom height.
     */
    @Override
    public void animateToMain(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                              View bottomView, int targetHeight, PropertyAnimator.EndListener callback) {
        fade(fromView, false);
        fade(toView, true);
        fade(fadingViews, true);
        // The height starts from the bottom view's current height. With no bottom view the start
        // and target are equal, so animateHeight calls back at once.
        animateHeight(bottomView, bottomView != null ? bottomView.getHeight() : targetHeight, targetHeight, callback);
    }

    private static void fade(View[] views, boolean show) {
        // A null array is skipped, as fade(View, boolean) skips each null view.
        if (views != null) {
            for (View view : views) {
                fade(view, show);
            }
        }
    }

    private static void fade(View view, boolean show) {
        if (view == null) {
            return;
        }
        if (show) {
            // A view to show is made transparent and visible first, so it fades in from nothing. A
            // hidden view ends GONE and stops taking layout space. For example, hiding goes from
            // the current alpha to 0 over 250 ms, then sets GONE.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1f : 0f).setDuration(PANEL_ANIMATION_MS)
                .withEndAction(() -> view.setVisibility(show ? View.VISIBLE : View.GONE)).start();
    }

    private static void animateHeight(View view, int fromHeight, int toHeight, PropertyAnimator.EndListener callback) {
        // With no view, or no change (say 300 to 300), the callback runs at once, so callers
        // always receive it.
        if (view == null || fromHeight == toHeight) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(PANEL_ANIMATION_MS);
        // Each frame writes the animated height into the layout params and sets them again, which
        // makes the view lay out at that height.
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        // onAnimationEnd also runs after a cancel, so the callback runs either way.
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        animator.start();
    }

    // Menu events the screen has nothing to add to: the menu handles them itself.

    @Override
    public void onDialogClosed() {
    }

    @Override
    public void onInvoiceCollapsed() {
    }

    @Override
    public void onOrderCompleted() {
    }

    @Override
    public void onCommentOpened() {
    }

    @Override
    public void onCommentChanged() {
    }

    @Override
    public void onPreOrderOpened() {
    }

    @Override
    public void onRequirementsOpened() {
    }

    @Override
    public void onTabsChanged(MainMenuView2 tabsAndButtonView) {
    }

    @Override
    public void onTabsAndButtonViewReady(MainMenuView2 tabsAndButtonView) {
    }

    @Override
    public void onStopsOpened() {
    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onCodeInputOpened() {
    }

    @Override
    public void onPhoneInputOpened() {
    }

    // The payments list asks for a card's authorization with the payment gate's path, which the
    // menu hands on as onAuthorizationRequired: the add card screen opens it, as PaymentOptionsActivity does.
    @Override
    public void onAuthorizationRequired(String phoneNumber) {
        // The add card screen receives the path the menu handed on, in the parameter named
        // phoneNumber.
        AddCardActivity.start(this, phoneNumber);
    }

    @Override
    public void onEntranceOpened() {
    }

    @Override
    public void onTrackOpened() {
    }

    @Override
    public void onPaymentOptionsOpened() {
    }

    @Override
    public void onPartnerSiteOpened() {
    }

    @Override
    public void onFooterStateChanged(boolean enabled) {
    }

    @Override
    public void onInvoiceOpened() {
    }

    @Override
    public void onComboAddressesOpened() {
    }

    @Override
    public void onSettingsOpened() {
    }

    @Override
    public void onCrewSwitchModeChanged(CrewTypesSwitch.Selection mode) {
    }

    @Override
    public void onActionRequested() {
        // The special-transport info panel's order button: the bundle is created from the picked
        // transport, then its status screen opens.
        if (orderInProgress) {
            return;
        }
        // Shares the flag with onOrderRequested, so a tap on either while one of them runs is
        // dropped. A failure goes through onOrderCreateFailed, which clears the flag.
        orderInProgress = true;
        onLoadingChanged(true);
        disposables.add(JaldaToRepository.getInstance().createOrder()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> onBundleCreated(), error -> onOrderCreateFailed((Throwable) error)));
    }

    private void onBundleCreated() {
        // The flag and the loading state are cleared before the bundle status screen opens.
        orderInProgress = false;
        onLoadingChanged(false);
        BundlesStatusActivity.start(this);
    }

    /**
     * The special-transport request was cancelled in the info panel: the picked transport is
     * dropped.
     */
    @Override
    public void onDetailsOpened() {
        JaldaToRepository.getInstance().resetCars();
    }

    /* BaseMapView.MapListener: the map under the order menu tells the screen what happened. */

    /**
     * The map looks up the address under the pin: the pin shows that it is being found, and that
     * the crews for it are awaited.
     */
    @Override
    public void onGeocodingRequested() {
        // Both progress marks are set here; onAddressGeocoded clears the geocoding one.
        pinView.setGeocodeInProgress(true);
        pinView.showCrewsProgress();
    }

    @Override
    public void onSelectionChanged() {
        // No map view sends it.
    }

    /**
     * The map is set up at its first position: it takes the menu's height as its padding.
     */
    @Override
    public void onStateReset() {
        updateMapPadding();
    }

    @Override
    public void onSelectionCompleted() {
        // No map view sends it.
    }

    /**
     * A crew tapped on the map may be ordered, where the service lets crews be chosen on the main
     * screen: the crew dialog opens for it. Taps are ignored while an address is picked by moving
     * the map.
     */
    @Override
    public void onMarkerSelected(MapMarkerDescriptor marker) {
        // Taps are dropped for a null marker, a marker type that is null or not above 0, a
        // disabled crew list, or an address being picked. The positive marker type is the value
        // findCrew looks the crew up by; for example, type 0 never opens a dialog.
        if (marker == null || marker.getMarkerType() == null || marker.getMarkerType() <= 0
                || !OrderController.getInstance().isCrewListEnabled() || mainMenuView.isSelectingAddress()) {
            return;
        }
        CrewInfo crew = SettingsStore.getInstance().findCrew(marker.getMarkerType());
        // A crew not found in the store opens nothing.
        if (crew != null) {
            showSelectCrewDialog(crew);
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        // The map geocodes its centre itself; the screen hears of it through onGeocodingRequested
        // and onAddressGeocoded.
    }

    /**
     * The crews of the pre-screen are on the map: the menu's crews follow them.
     */
    @Override
    public void onPreScreenCrewsShown() {
        mainMenuView.refreshCrewsView();
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
        // No map view sends it.
    }

    /**
     * The map has put the address under the pin into the order: the pin and the menu's address
     * views show it, and the cost is asked for again.
     */
    @Override
    public void onAddressGeocoded() {
        // The geocoding mark is cleared first. Then the pin, the menu's presenter and its address
        // views refresh before the new cost is asked for.
        pinView.setGeocodeInProgress(false);
        pinView.onAttached();
        mainMenuView.updatePresenter();
        mainMenuView.refreshComboAndPreScreen();
        requestOrderCost();
    }

    private void showSelectCrewDialog(CrewInfo crew) {
        SelectCrewDialog dialog = new SelectCrewDialog();
        dialog.setCrew(crew);
        dialog.setListener(createCrewDialogListener(dialog));
        // The dialog is shown under its tag through showSafely with this screen.
        dialog.showSafely(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG, this);
    }

    /**
     * The crew dialog's "create an order" runs the screen's order flow with the crew the dialog
     * has set in the order.
     */
    private SelectCrewDialog.Listener createCrewDialogListener(SelectCrewDialog dialog) {
        return new SelectCrewDialog.Listener() {
            @Override
            public void onDismissed() {
                // The map marks the crew that stays chosen, or none after the dialog's close.
                redrawRoute();
            }

            @Override
            public void onResumed() {
                // Nothing to add while the dialog shows.
            }

            @Override
            public void onDialogClosed() {
                // The dialog is dismissed before the order flow runs, and the flow drops the
                // request if an order is already in progress.
                dialog.dismiss();
                onOrderRequested();
            }

            @Override
            public void showErrorMessage(int resId) {
                // Qualified with MainActivity.this because the listener's own showErrorMessage
                // would otherwise call itself.
                MainActivity.this.showErrorMessage(resId);
            }
        };
    }
}
