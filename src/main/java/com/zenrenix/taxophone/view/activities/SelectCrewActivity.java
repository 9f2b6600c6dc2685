/*
 * Runs the active order's screen. onCreate places the order content, status panel and crew
 * buttons, attaches a map when one is given, and subscribes to the controller's order state. Each
 * emitted order refreshes the content, shows a changed state on the panel and the map, updates the
 * chat badge and checks the auction offers. Panels over the screen are made on first use in their
 * own containers and emptied on close. Requests run on the io scheduler, answer on the main thread
 * and live in one CompositeDisposable disposed in onDestroy. A map search borrows the map and pin
 * to pick an edited address, then hands back through a kept close action.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.CompletionListener;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.ErrorListener;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView;

import address.model.AddressFocus;
import address.model.CrewSortMode;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.OrderProcessStep;
import addressmap.ActiveOrderMapSetup;
import addressmap.OrderCreationMapSetup;

import app.crews.SettingsStore;
import app.dialog.OrderAbortedDialog2;
import app.dialog2.MessageDialog;
import app.log.AppLogger;
import app.order.OrderController;
import app.rx.schedulers.IoScheduler;
import app.search2.AddressSearchManager;
import app.util3.PhoneDialer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import ordercancel.CancelReasonsRepository;

/**
 * Screen of the active order: its map, its state, the crews to choose from and the order editing,
 * inside the drawer menu. The order state is followed while the screen is shown.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderContentView.OrderContentListener,
        SelectCrewOrderStatusView.Listener, SelectCrewButtonsView.ButtonsListener,
        CancelReasonsView.CancelReasonsListener, CancelReasonsView.CloseListener, ChatView.ChatListener,
        MapChatView.MapChatListener, AuctionDriversView.AuctionDriversListener, AccelerationView.AccelerationListener,
        BaseMapView.MapListener {

    /**
     * Run once when the screen finishes; each start replaces it.
     */
    private static BaseActivity.VoidCallback finishCallback;

    /**
     * Holds every request and the state subscription. Disposing it in onDestroy stops their
     * answers from reaching the views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept on its own so followOrderState can dispose the running subscription before making a new
     * one.
     */
    private Disposable stateSubscription;
    // The crews offered for the order, polled while they are offered and the screen is shown.
    private Disposable crewsSubscription;
    /**
     * True while the order's step is choosing among offered crews. followOfferedCrews polls only
     * while this holds and the screen is resumed.
     */
    private boolean crewsOffered;
    private OrderContentView orderView;
    private TabLayout tabLayout;
    // The order's map under the content (null without a map) with the pin of its map search, and
    // the map's context for the order's step, shown while no map search is open.
    private BaseMapView mapView;
    private PinView pinView;
    /**
     * Set by showStepOnMap and restored by endMapSearch. It stays null until a state with a map
     * context arrives, and showMapContext skips null.
     */
    private MapScreenContext stepMapContext;
    // The content lies over the map's lower half, or expanded over the whole map; the header folds
    // and unfolds it while the content lets it be dragged.
    private boolean contentExpanded;
    /**
     * Starts true and is replaced by setMainContainerDraggingState; onHeaderClick folds the
     * content only while it holds.
     */
    private boolean contentFoldable = true;
    // The open map search: the edited order and the focus of the address picked under the pin
    // (null while none is open), and the action its close runs (onClosed, or the one the content
    // keeps for it).
    private UpdatedOrder mapSearchOrder;
    private AddressFocus mapSearchFocus;
    private Runnable mapSearchCloseAction;
    // The order's status line and its buttons, under the order content.
    private SelectCrewOrderStatusView statusView;
    // Cancel, auto search and confirm while crews are offered, above the status line.
    private SelectCrewButtonsView buttonsView;
    // The order state the status panel shows (set once a state was shown) and whether the order
    // was part of a combined trip when last seen (null before the first look).
    private boolean orderStateShown;
    /**
     * Compared with TextUtils.equals, so a null state counts as a state of its own and is also
     * applied only once.
     */
    private String shownOrderState;
    private Boolean partOfCombined;
    // Set once the user's cancel went through here, so the aborted state that follows is not told
    // as the service's abort.
    private boolean cancelledHere;
    // Panels over the screen, each in its own container, created when first opened.
    private CancelReasonsView cancelReasonsView;
    private ChatView chatView;
    private MapChatView mapChatView;
    // The map under the map chat's pin, made each time the map chat opens.
    private BaseMapView mapChatMap;
    private AuctionDriversView auctionView;
    private AccelerationView accelerationView;
    // The order content's edit mode: the Done footer under the content (found when first used),
    // the action its Done runs, the payments being edited, and whether the edited order is being sent.
    private FooterButtonView footerButton;
    /**
     * Replaced on each setEditMode call; the footer's Done runs it.
     */
    private Runnable editDoneAction;
    /**
     * Set together with the footer's title. A non-null value is what lets refreshPaymentsFooter
     * show the error look.
     */
    private PaymentOptionsForEdit editedPaymentOptions;
    private boolean orderUpdating;

    public static void start(Context context) {
        // A plain start passes null, which also drops a callback left by an earlier start.
        startWithCallback(context, null);
    }

    public static void startWithCallback(Context context, BaseActivity.VoidCallback callback) {
        // The callback is static, so a start replaces one left by a screen that has not finished
        // yet; finish takes it.
        finishCallback = callback;
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Same start, entering from the right.
     */
    public static void startWithSlideRight(Context context, BaseActivity.VoidCallback callback) {
        startWithCallback(context, callback);
        // The transition is overridden only when started from an activity, and it applies to the
        // start just made.
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).overridePendingTransition(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    static void onCrewStateChanged(SelectCrewActivity activity) {
        // Lets code in this package refresh the content's editors after a crew change.
        activity.orderView.refreshAllEditViews();
    }

    static OrderContentView getOrderView(SelectCrewActivity activity) {
        return activity.orderView;
    }

    static void startOrderRefresh(SelectCrewActivity activity) {
        // Restarts the state subscription, which first shows the active order again at once.
        activity.followOrderState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_select_crew);

        tabLayout = findViewById(R.id.select_crew_tab_layout);
        orderView = new OrderContentView(this);
        replaceViewById(R.id.select_crew_content_container, orderView);
        orderView.setListener(this);
        orderView.createViews();
        statusView = new SelectCrewOrderStatusView(this);
        statusView.setListener(this);
        replaceViewById(R.id.select_crew_status_container, statusView);
        buttonsView = new SelectCrewButtonsView(this);
        buttonsView.setListener(this);
        replaceViewById(R.id.select_crew_buttons_container, buttonsView);
        // The pin is there before the map is attached; the content lies over the map's lower part,
        // so the map's visible middle is above it.
        pinView = findViewById(R.id.map_position_pin);
        // attachMap can return null. Then the content is expanded, and each later use of mapView
        // checks for null.
        mapView = new ActiveOrderMapSetup().attachMap(this, this);
        if (mapView != null) {
            replaceViewById(R.id.select_crew_map_container, mapView);
            // Every layout of the content sets the map's bottom padding to the content's height.
            // For example, content from top 900 to bottom 1900 gives a padding of 1000.
            findViewById(R.id.select_crew_content_container).addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> mapView.setBottomPadding(bottom - top));
        } else {
            setContentExpanded(true);
        }
        // Subscribed last, because showOrderState uses the content, the status panel and the
        // buttons made above.
        followOrderState();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    private void followOrderState() {
        // The running subscription is disposed first, so two streams never update the screen at
        // once.
        if (stateSubscription != null) {
            stateSubscription.dispose();
        }
        // The active order is shown at once, before the stream's first answer; showOrderState
        // skips a null order.
        showOrderState(OrderController.getInstance().getActiveOrder());
        stateSubscription = OrderController.getInstance().observeOrderState()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                            // Each answer refreshes the content's detail, then the state, the chat
                            // badge and the auction offers, in that order.
                            orderView.refreshDetailAndRequirements();
                            showOrderState(order);
                            showUnreadCount(OrderController.getInstance().getUnreadMessagesCount());
                            refreshAuctionOffers();
                        },
                        error -> AppLogger.getInstance().logException((Throwable) error));
        disposables.add(stateSubscription);
    }

    /**
     * Sends the edited order; the screen then shows it as updated.
     */
    void updateOrder() {
        // The flag blocks the editors through isEditBlocked, and the content shows loading, until
        // onOrderUpdated or onOrderUpdateFailed clears both.
        orderUpdating = true;
        orderView.setOrderUpdatedNow(true);
        orderView.setLoading(true);
        disposables.add(OrderController.getInstance().sendOrderUpdate()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderUpdated((UpdatedOrder.UpdateResult) result),
                        error -> onOrderUpdateFailed((Throwable) error)));
    }

    /**
     * An update refused for a requirement's value (code 135; OrderController keeps the server's
     * answer in its draft) opens the attribute error dialog, whose OK goes back to the order;
     * otherwise the editors show the order as sent.
     */
    private void onOrderUpdated(UpdatedOrder.UpdateResult result) {
        orderUpdating = false;
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        // The refusal's message goes to the dialog, which offers creating the order as it is only
        // when the draft allows it. OrderCallback receives the controller and the draft for the
        // dialog's buttons.
        if (result.code == UpdatedOrder.ATTR_ERROR) {
            OrderController controller = OrderController.getInstance();
            OrderDraft draft = controller.getOrderDraft();
            showAttributeValueErrorDialog(result.message, true, draft.canCreateOrder(),
                    new OrderCallback(this, controller, draft));
        } else {
            // Any other result refreshes all of the content's editors.
            orderView.refreshAllEditViews();
        }
    }

    private void onOrderUpdateFailed(Throwable error) {
        orderUpdating = false;
        AppLogger.getInstance().logException(error);
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    public void showErrorMessage(int resId) {
        // The snackbar is anchored in the content container.
        showSnackbarById(findViewById(R.id.select_crew_content_container), resId, false);
    }

    @Override
    public void finish() {
        super.finish();
        // The callback is taken and cleared before it runs, so it runs once. A callback that
        // starts the screen again keeps the new callback it sets.
        BaseActivity.VoidCallback callback = finishCallback;
        finishCallback = null;
        if (callback != null) {
            callback.call();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // The offers panel exists only once an auction order has been shown.
        if (auctionView != null) {
            auctionView.setActivityPaused(false);
        }
        // On each return the offers are checked again, and the crew polling restarts if crews are
        // offered.
        refreshAuctionOffers();
        followOfferedCrews(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Polling stops whenever the screen is not in front.
        followOfferedCrews(false);
        if (auctionView != null) {
            auctionView.setActivityPaused(true);
            // The offers are cleared only when the screen is leaving for good; a plain pause only
            // marks the panel paused.
            if (isFinishing()) {
                // Stops the offers' countdowns.
                auctionView.clear();
            }
        }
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
        // The chat view's own subscriptions are ended separately from the screen's.
        disposables.dispose();
        if (chatView != null) {
            chatView.disposeSubscriptions();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Back first closes the map search, then the editor the map search came back to; otherwise it
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // Back closes an open map search, or runs the editor's kept action while the footer shows.
        // getFooterButton finds and wires the footer on its first call.
        if (mapSearchOrder != null || (mapSearchCloseAction != null && getFooterButton().isShown())) {
            closeMapSearch();
        } else {
            super.onBackPressed();
        }
    }

    /* OrderContentView.OrderContentListener: the order content's edits, header, alert and crews. */

    // The footer's Done takes the editor's title; while payments are edited it also follows them.
    @Override
    public void setPaymentOptionsAndTitle(PaymentOptionsForEdit options, String title) {
        editedPaymentOptions = options;
        getFooterButton().setText(title);
        // Refreshing right away gives the Done its error look as soon as the payments arrive.
        refreshPaymentsFooter();
    }

    // Payments that may not be saved (finishEditing then keeps the saved ones) give the Done its error look.
    @Override
    public void refreshPaymentsFooter() {
        // The error look appears only while payments are edited and the controller refuses to edit
        // payments; null options always clear it.
        getFooterButton().setErrorState(editedPaymentOptions != null && !canSavePayments());
    }

    /**
     * Busy while a raise of the price is requested and not answered: the status panel's acceleration
     * button then edits the price.
     */
    @Override
    public boolean isBusy() {
        // With no acceleration panel yet, the order is not busy.
        return accelerationView != null && accelerationView.isAccelerating();
    }

    @Override
    public void saveRequirements(UpdatedOrder order) {
        // The edited order goes to the controller before updateOrder sends it.
        OrderController.getInstance().setUpdatedOrder(order);
        updateOrder();
    }

    // No editor opens while the edited order is being sent.
    @Override
    public boolean isEditBlocked() {
        return orderUpdating;
    }

    // The address search turned on with the suggestions ends with them.
    @Override
    public void onAddressesSelectionClosed() {
        AddressSearchManager.getInstance().setSearchEnabled(false);
    }

    // The crew group editor's pages are indexed by the screen's tabs (its indicator).
    @Override
    public void setCrewListVisible(boolean visible) {
        // INVISIBLE keeps the tabs' space, so the content does not move when they hide.
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The content's map search came back to its editor: the map leaves the search (after the Done
     * of the content, no close ran before), and the action is kept for the editor's close.
     */
    @Override
    public void setMapSearchCloseAction(Runnable action) {
        endMapSearch();
        // endMapSearch leaves the kept action alone, so this action replaces the one the search
        // had kept.
        mapSearchCloseAction = action;
    }

    // A crew chosen in the content's pager can be confirmed with the crew buttons.
    @Override
    public void onCrewSelected() {
        // The crew buttons update their availability for the chosen crew.
        buttonsView.updateCrewAvailability();
    }

    @Override
    public void setScrollState(boolean scrollEnabled, boolean listEnabled) {
        // The content has a fixed place on this screen: there is no sheet whose dragging follows the lists' scroll.
    }

    @Override
    public void setCrewGroupsVisible(boolean visible) {
        setCrewListVisible(visible);
    }

    @Override
    public boolean canEditOrder() {
        return OrderController.getInstance().canEditOrder();
    }

    // The address suggestions open with the content expanded over the map, as the other editors.
    @Override
    public void onSuggestedAddressesShown() {
        // The search is turned on here and off again in onAddressesSelectionClosed.
        AddressSearchManager.getInstance().setSearchEnabled(true);
        setContentExpanded(true);
    }

    @Override
    public void onCrewTabChanged(CrewSortMode mode) {
        // The content lists the tab's crews itself; nothing else on this screen shows crews by tab.
    }

    // The payments list asks for a card's authorization with the payment gate's path (named phone
    // here); the add card screen opens it, as the finish screen does for the same list.
    @Override
    public void onAuthorizationRequired(String phone) {
        AddCardActivity.start(this, phone);
    }

    /**
     * The map shows the edited order with the pin over it: the address geocoded under the pin
     * becomes the order's address at the focus (a departure, else the selected arrival, as the
     * address editor sets it), and the search closes with onClosed. Without a map nothing opens:
     * back runs onClosed.
     */
    @Override
    public void openMapSearch(AddressFocus focus, UpdatedOrder order, Runnable onClosed) {
        // Kept before the map check, so without a map the action still waits for back.
        mapSearchCloseAction = onClosed;
        if (mapView == null) return;
        mapSearchOrder = order;
        mapSearchFocus = focus;
        // The content folds, so the map shows above it.
        setContentExpanded(false);
        showMapContext(MapScreenContext.ORDER_EDIT);
        // The map hands the address it geocodes under the pin to this listener instead of the order.
        mapView.setFavoriteEditListener(this::onMapSearchAddressSelected);
        mapView.setAddressTypeToSelectByMoving(focus);
        mapView.setCanGeocodeFromMapPosition(true);
        mapView.markGeocodeStartTime();
        // Pin points: 0 departure, 1 arrival, 2 a stop before it.
        pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
        pinView.setUpdatedOrderWorkCopy(order);
        // A departure gives point 0. With 3 destinations, an arrival index of 0 or 1 is below 2
        // and gives point 2. Index 2, the last, gives 1, and index -1 also gives 1.
        pinView.setPoint(focus == AddressFocus.DEPARTURE ? 0
                : order.getSelectedArrivalIndex() >= 0 && order.getSelectedArrivalIndex() < order.getDestinationAddressesCount() - 1 ? 2 : 1);
        pinView.onAttached();
        pinView.setVisibility(View.VISIBLE);
    }

    private void onMapSearchAddressSelected(AddressBeforeCreating address) {
        // A departure replaces the start. Any other focus replaces the destination at the selected
        // arrival index.
        if (mapSearchFocus == AddressFocus.DEPARTURE) {
            mapSearchOrder.setDepAddress(address);
        } else {
            mapSearchOrder.setDestinationAddressAtIndex(address, mapSearchOrder.getSelectedArrivalIndex());
        }
    }

    /**
     * The map search (if open) ends, then the kept close action runs once.
     */
    private void closeMapSearch() {
        endMapSearch();
        // Taken and cleared before it runs, so it runs once even if it opens a new search that
        // keeps another action.
        Runnable action = mapSearchCloseAction;
        mapSearchCloseAction = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * The pin goes, the editor takes the content's place again and the map shows the order's step;
     * moving it picks nothing.
     */
    private void endMapSearch() {
        // With no search open there is nothing to undo, and the kept action is left for the
        // caller. The map exists past this point, since a search only opens with one.
        if (mapSearchOrder == null) return;
        mapSearchOrder = null;
        mapSearchFocus = null;
        // The content expands again for the editor, the pin is hidden and its geocoding mark
        // cleared.
        setContentExpanded(true);
        pinView.setVisibility(View.GONE);
        pinView.setGeocodeInProgress(false);
        // The map stops handing addresses to the search and no longer geocodes its position.
        mapView.setFavoriteEditListener(null);
        mapView.setAddressTypeToSelectByMoving(null);
        mapView.setCanGeocodeFromMapPosition(false);
        // The map goes back to the step's context; a null context leaves it as it is.
        showMapContext(stepMapContext);
    }

    @Override
    public void onCrewGroupEditRestored() {
        setCrewListVisible(true);
    }

    // The crew buttons' confirm is offered for the crew the content shows as selected.
    @Override
    public void showSelectedCrew(CrewInfo crew) {
        // Confirm shows only for a selected crew.
        buttonsView.setConfirmVisible(crew != null);
    }

    // The order detail's alert icon shows the drivers' auction offers again, as a new offer does.
    @Override
    public void showAlert() {
        onAlertRequested();
    }

    // The header folds the content down over the map's lower half, or unfolds it.
    @Override
    public void onHeaderClick() {
        // Without a map there is nothing to fold over, and while editing the content stays where
        // it is.
        if (contentFoldable && mapView != null) {
            setContentExpanded(!contentExpanded);
        }
    }

    @Override
    public void setCrewListEnabled(boolean enabled) {
        // Each tab's view is enabled or disabled; a null tab is skipped.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.view.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean canSavePayments() {
        return OrderController.getInstance().canEditPayments();
    }

    // Leaving edit mode after its Done, or with payments the content applied, sends the edited order.
    @Override
    public void setEditMode(boolean editing, Runnable onDone, boolean doneClicked, boolean paymentChanged) {
        editDoneAction = onDone;
        // Entering edit mode only keeps the Done action. Leaving it sends the order only after
        // Done or a payment change, so leaving with neither keeps the order as last sent.
        if (!editing && (doneClicked || paymentChanged)) {
            updateOrder();
        }
    }

    // A crew tapped in the content is confirmed (the content marks it so), as the crew buttons' confirm does.
    @Override
    public void onCrewSelectionFinished() {
        onConfirmed();
    }

    @Override
    public void setFooterVisible(boolean visible) {
        getFooterButton().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // The editors open with the content expanded over the map.
    @Override
    public void expandContainer() {
        setContentExpanded(true);
    }

    @Override
    public void expandForCrewGroups() {
        setContentExpanded(true);
    }

    // While editing, the content stays as it is: its header does not fold it.
    @Override
    public void setMainContainerDraggingState(boolean isDraggingState) {
        contentFoldable = isDraggingState;
    }

    /**
     * The map's visible part above the content shrinks to nothing while the content is expanded.
     */
    private void setContentExpanded(boolean expanded) {
        contentExpanded = expanded;
        View mapArea = findViewById(R.id.select_crew_map_area);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapArea.getLayoutParams();
        // In the LinearLayout, a weight of 0 gives the map area no share of the leftover space,
        // and a weight of 1 gives it what the content leaves.
        params.weight = expanded ? 0 : 1;
        mapArea.setLayoutParams(params);
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
        // An edited address's city (or the map's) changes nothing on the active order's screen.
    }

    private FooterButtonView getFooterButton() {
        // Found and wired on first use; later calls return the same view.
        if (footerButton == null) {
            footerButton = findViewById(R.id.select_crew_footer_button);
            footerButton.setClickListener(this::onFooterDoneClick);
        }
        return footerButton;
    }

    /**
     * The footer's Done runs the content's done action as a Done: the flag is set before it, so the
     * editor keeps its value (crew type confirmed, payments not reverted), and again after it, since
     * showDetailViewFromEdit clears it before the delayed finishEditing reports it (as
     * OrderContentView.onDone does).
     */
    private void onFooterDoneClick(View view) {
        // Without a kept action the Done does nothing.
        Runnable action = editDoneAction;
        if (action != null) {
            orderView.setDoneButtonClicked(true);
            action.run();
            orderView.setDoneButtonClicked(true);
        }
    }

    /* SelectCrewOrderStatusView.Listener: the status panel's buttons. */

    /**
     * In cash mode the client-coming slot confirms the trip while the client is inside: the
     * finish screen takes the order on to its payment.
     */
    @Override
    public void onClientInside() {
        openFinishOrder();
    }

    @Override
    public void onShareTripClicked() {
        // Disabled while the link loads; shareTrip and onShareTripFailed enable it again.
        statusView.setShareTripEnabled(false);
        // loadOrderData is cast to a Single of String, the text that shareTrip sends.
        disposables.add(((Single<String>) OrderController.getInstance().loadOrderData())
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::shareTrip, error -> onShareTripFailed((Throwable) error)));
    }

    @Override
    public void onAccelerate() {
        openAcceleration();
    }

    /**
     * The order is completed: the finish screen takes it over.
     */
    @Override
    public void onReset() {
        openFinishOrder();
    }

    /**
     * Tells the driver the client is coming out; once sent, the order is marked so the button
     * stays hidden.
     */
    @Override
    public void onClientComingConfirmed() {
        // Sent through resetActiveOrder. On success the order is marked seen and the button hides;
        // on failure only the error shows.
        disposables.add(OrderController.getInstance().resetActiveOrder()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientComingSent, error -> onClientComingFailed((Throwable) error)));
    }

    /**
     * Dials the assigned driver's phone, else the dispatcher's.
     */
    @Override
    public void onCallDriver() {
        // The driver's phone is read from the active order only when the panel reports that it has
        // one.
        String phone = statusView.hasDriverPhone()
                ? OrderController.getInstance().getActiveOrder().getAssignedCrew().getDriverPhone()
                : statusView.getDispatcherPhone();
        PhoneDialer.dialPhone(this, phone);
    }

    @Override
    public void onCancelOrder() {
        // The panel dimmed its cancel button; closing the question or a failed cancel brings it back.
        requestCancel(statusView::resetCancelButton, this::onOrderCancelled, this::onCancelFailed);
    }

    /**
     * The chat with the driver of the active order opens over the screen.
     */
    @Override
    public void onChatOpened() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Made once and reused. Each opening gives it the current active order and that order's
        // crew (null without an order), and marks the chat opened.
        if (chatView == null) {
            chatView = new ChatView(this);
            chatView.setListener(this);
            chatView.setWorkMode(ChatView.WorkMode.STATE);
        }
        chatView.setCreatedOrder(order);
        chatView.setCrewInfo(order != null ? order.getAssignedCrew() : null);
        OrderController.getInstance().markChatOpened();
        replaceViewById(R.id.select_crew_chat_container, chatView);
        // The container becomes visible after the chat view is in place.
        findViewById(R.id.select_crew_chat_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelWhileBusy() {
        // The busy acceleration button drops the raise that is not answered yet.
        accelerationView.resetPendingChange();
        // The panel exists here, since the button is busy only while isBusy finds an accelerating
        // panel.
        finishAcceleration();
    }

    @Override
    public void onNotReady() {
        // Nothing to stop here: the order content asks canEditOrder before each edit it opens.
    }

    @Override
    public void onAttached() {
        // The panel sets up the trip's buttons itself; the screen keeps nothing per attachment.
    }

    /**
     * Shows the order's state on the status panel, by the panel's state methods: searching (new,
     * waiting for confirmation or a payment hold), crews offered again after the driver refused
     * (with the crew buttons), crew assigned, on the way, at the place, client inside, trip
     * completed, finished and aborted; an order without a known state shows the status as not
     * available. Each state is applied once, when it changes.
     */
    private void showOrderState(CreatedOrder order) {
        if (order == null) {
            return;
        }
        // The combined change is checked on every answer, before the check that skips an unchanged
        // state.
        showCombinedChange(order);
        String state = order.getState();
        // An unchanged state returns here. For example, two answers that are both CREW_ASSIGNED
        // apply that state only once.
        if (orderStateShown && TextUtils.equals(state, shownOrderState)) {
            return;
        }
        // The first state shown is not animated; later ones are.
        boolean animate = orderStateShown;
        orderStateShown = true;
        shownOrderState = state;
        // The crew buttons show only after the driver refused.
        buttonsView.setVisibility(CreatedOrder.ORDER_STATE_DRIVER_REFUSED.equals(state) ? View.VISIBLE : View.GONE);
        // The content follows the step: an automatic search, the order's own state once its
        // detail can be opened, else the crews offered to choose from.
        OrderProcessStep step = order.isAutoSearchState() ? OrderProcessStep.ORDER_AUTO_SEARCH
                : CreatedOrder.canUserOpenOrderDetail().contains(state) ? OrderProcessStep.UPDATING_CREATED_ORDER_STATE
                : OrderProcessStep.SELECTING_AVAILABLE_CREW;
        orderView.setOrderState(step);
        // Polling follows the new step but starts only while the screen is resumed. An answer that
        // arrives while paused leaves the start to onResume.
        crewsOffered = step == OrderProcessStep.SELECTING_AVAILABLE_CREW;
        followOfferedCrews(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        orderView.onAttached();
        showStepOnMap(order);
        // A null state becomes an empty string and falls to the default branch.
        switch (state != null ? state : "") {
            case CreatedOrder.ORDER_STATE_NEW:
            case CreatedOrder.ORDER_STATE_WAITING_CONFIRM:
            case CreatedOrder.ORDER_STATE_WAITING_HOLD:
                statusView.showAcceptedState(animate);
                break;
            case CreatedOrder.ORDER_STATE_DRIVER_REFUSED:
                statusView.showNewOrderState();
                break;
            case CreatedOrder.ORDER_STATE_CREW_IN_QUEUE:
            case CreatedOrder.ORDER_STATE_CREW_ASSIGNED:
                statusView.showOrderStarted(animate);
                break;
            case CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE:
                statusView.showActiveTripState(animate);
                break;
            case CreatedOrder.ORDER_STATE_CREW_AT_PLACE:
                statusView.showCrewAtPlaceState(animate);
                break;
            case CreatedOrder.ORDER_STATE_CLIENT_INSIDE:
                statusView.refreshButtons(animate);
                break;
            case CreatedOrder.ORDER_STATE_CALC_COMPLETED:
            case CreatedOrder.ORDER_STATE_PAY_TYPE_DEFINED:
                statusView.showFinishedState(animate, true);
                break;
            case CreatedOrder.ORDER_STATE_FINISHED:
                statusView.onOrderCompleted();
                break;
            case CreatedOrder.ORDER_STATE_ABORTED:
                showOrderAborted();
                break;
            default:
                // Unknown states return here, so only a known state clears the status view
                // afterwards.
                statusView.showStatusUnavailable(animate);
                return;
        }
        statusView.clearStatusView();
    }

    /**
     * The map's context follows the order's step, as the maps draw them: the auction while drivers
     * bid for it, the ripple around the pickup with the crews offered for the order while a car is
     * searched (again, once a driver refused), the ordered crew and the pickup while it comes, the
     * ordered crew and the destination during the trip. An ended order leaves the map as it was;
     * an open map search keeps its own context until it closes.
     */
    private void showStepOnMap(CreatedOrder order) {
        MapScreenContext context;
        // Finished, aborted and unknown states return without touching stepMapContext, so the map
        // keeps the last step's context.
        switch (order.getState() != null ? order.getState() : "") {
            case CreatedOrder.ORDER_STATE_NEW:
            case CreatedOrder.ORDER_STATE_WAITING_CONFIRM:
            case CreatedOrder.ORDER_STATE_WAITING_HOLD:
            case CreatedOrder.ORDER_STATE_DRIVER_REFUSED:
                context = MapScreenContext.RIPPLE_ANIMATION;
                break;
            case CreatedOrder.ORDER_STATE_CREW_IN_QUEUE:
            case CreatedOrder.ORDER_STATE_CREW_ASSIGNED:
            case CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE:
            case CreatedOrder.ORDER_STATE_CREW_AT_PLACE:
                context = MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
                break;
            case CreatedOrder.ORDER_STATE_CLIENT_INSIDE:
            case CreatedOrder.ORDER_STATE_CALC_COMPLETED:
            case CreatedOrder.ORDER_STATE_PAY_TYPE_DEFINED:
                context = MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
                break;
            default:
                return;
        }
        // An auction order shows the auction context, whatever context its state would give.
        stepMapContext = order.isInAuctionMode() ? MapScreenContext.AUCTION : context;
        // During a map search the context is only stored; endMapSearch shows it.
        if (mapSearchOrder == null) {
            showMapContext(stepMapContext);
        }
    }

    /**
     * The map takes the context and shows its markers (the search's ripple starts with them).
     */
    private void showMapContext(MapScreenContext context) {
        if (mapView == null || context == null) return;
        mapView.setMarkersDisplayingType(context);
        mapView.refreshMarkers();
        mapView.updateMapState();
    }

    /**
     * While crews are offered and the screen is shown, the crews for the created order are polled
     * (SettingsStore.observeCrewsUpdated, the list the content's crew pager reads); otherwise the
     * polling stops.
     */
    private void followOfferedCrews(boolean shown) {
        if (shown && crewsOffered) {
            // Subscribes only when no polling runs, so repeated calls do not add pollings.
            if (crewsSubscription == null) {
                crewsSubscription = SettingsStore.getInstance().observeCrewsUpdated()
                        .subscribeOn(IoScheduler.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(crews -> refreshOfferedCrews(), error -> AppLogger.getInstance().logException((Throwable) error));
            }
        } else if (crewsSubscription != null) {
            // Nulled after disposing, so the next start subscribes again.
            crewsSubscription.dispose();
            crewsSubscription = null;
        }
    }

    private void refreshOfferedCrews() {
        // The content re-reads its crews, then the pager's tabs and the map's markers refresh.
        orderView.onAttached();
        ((SelectCrewPagerView) findViewById(R.id.available_crews_pager_view)).refreshTabs();
        if (mapView != null) {
            mapView.refreshMarkers();
        }
    }

    /**
     * An order cancelled here keeps its cancelled panel; one the service aborted shows the aborted
     * dialog, and the screen closes with it.
     */
    private void showOrderAborted() {
        // cancelledHere is set by onOrderCancelled, which runs when this screen's cancel went
        // through.
        if (cancelledHere) {
            statusView.onOrderCanceled();
            return;
        }
        statusView.onOrderAborted();
        OrderAbortedDialog2 dialog = new OrderAbortedDialog2();
        // The dialog's listener finishes the screen, and the dialog cannot be cancelled, so only
        // its own action closes it.
        dialog.setListener(this::finish);
        dialog.setCancelable(false);
        dialog.showSafely(getSupportFragmentManager(), OrderAbortedDialog2.class.getName(), this);
    }

    /**
     * The order joined a combined trip, or left one, since the screen last saw it.
     */
    private void showCombinedChange(CreatedOrder order) {
        boolean combined = order.isPartOfCombined();
        // The first look stores the value without a dialog. For example, false then true shows the
        // combined dialog, and true then false shows the uncombined one.
        if (partOfCombined != null && partOfCombined != combined) {
            if (combined) {
                showCombinedOrderDialog(order.getOrderId(), false, false);
            } else {
                showUncombinedOrderDialog(order.getOrderId(), false, false);
            }
        }
        partOfCombined = combined;
    }

    private void openFinishOrder() {
        FinishOrderActivity.start(this);
        // finish runs after the finish screen starts, and it runs any kept finish callback.
        finish();
    }

    private void shareTrip(String link) {
        // The button works again, and the link is sent as plain text through the system chooser.
        statusView.setShareTripEnabled(true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.share_trip_btn_text)));
    }

    private void onShareTripFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        statusView.setShareTripEnabled(true);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    private void onClientComingSent() {
        statusView.markOrderSeen();
        statusView.hideClientComing(true);
    }

    private void onClientComingFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    /* SelectCrewButtonsView.ButtonsListener: cancel, auto search and confirm while crews are offered. */

    @Override
    public void onAutoSearchStarted() {
        // The view cleared the selected crew; with auto search the assignment sends crew id 0.
        OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        sendCrewAssignment();
    }

    @Override
    public void onConfirmed() {
        // Confirm turns auto search off before sending the selected crew.
        OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        sendCrewAssignment();
    }

    @Override
    public void cancelOrder(CompletionListener onSuccess, ErrorListener onError) {
        // No close action is passed; the buttons view gets the outcome through onSuccess and
        // onError.
        requestCancel(null, onSuccess, onError);
    }

    @Override
    public void onCancelCompleted() {
        // The buttons' completed cancel marks the order cancelled here, as the panel's cancel
        // does.
        onOrderCancelled();
    }

    /* CancelReasonsView.CancelReasonsListener and CloseListener: the reasons after a cancel. */

    @Override
    public void fetchReasons(CompletionListener onSuccess, ErrorListener onError) {
        // The reasons go to onSuccess, and a failure goes to onError.
        disposables.add(CancelReasonsRepository.getInstance().requestReasons()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onComplete, onError::onError));
    }

    @Override
    public void onScrollChanged(boolean showDivider, boolean canScrollUp) {
        // The reasons panel covers the screen: nothing of the screen scrolls or divides with its list.
    }

    /**
     * The view stored the chosen reason on the active order; the cancel request carries it.
     */
    @Override
    public void submitReason(CompletionListener onSuccess, ErrorListener onError) {
        sendCancel(onSuccess, onError);
    }

    @Override
    public void onViewClosed(boolean success) {
        // The panel is hidden and its container emptied. A successful cancel marks the order
        // cancelled; anything else gives the panel its cancel button back.
        cancelReasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        ViewGroup container = findViewById(R.id.select_crew_cancel_reasons_container);
        container.setVisibility(View.GONE);
        container.removeAllViews();
        if (success) {
            onOrderCancelled();
        } else {
            statusView.resetCancelButton();
        }
    }

    /**
     * A cancel the order's state does not allow is refused at once. Otherwise the user confirms
     * it (closing the question runs onClosed), then gives a reason first where the company asks
     * for one (the reasons panel sends the cancel), or the cancel is sent at once.
     */
    private void requestCancel(Runnable onClosed, CompletionListener onSuccess, ErrorListener onError) {
        if (!OrderController.getInstance().canCancel()) {
            // A refused cancel runs onClosed first, so the caller's button comes back, then shows
            // the can't-cancel dialog.
            if (onClosed != null) {
                onClosed.run();
            }
            showCannotCancelOrderDialog();
            return;
        }
        // The question cannot be dismissed. Yes goes on with the cancel, and the negative button
        // runs onClosed.
        new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_msg)
                .setButton4(R.string.app_yes, () -> onCancelConfirmed(onSuccess, onError))
                .setButton2(R.string.available_crews_status_cancel_order_dialog_negative_button, () -> {
                    if (onClosed != null) {
                        onClosed.run();
                    }
                })
                .setCancelable(false)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void onCancelConfirmed(CompletionListener onSuccess, ErrorListener onError) {
        // Where reasons are asked for, the panel sends the cancel through submitReason and reports
        // through onViewClosed, so this call's onSuccess and onError are not used on that path.
        if (CancelReasonsRepository.getInstance().canCancelOrder()) {
            openCancelReasons();
        } else {
            sendCancel(onSuccess, onError);
        }
    }

    private void sendCancel(CompletionListener onSuccess, ErrorListener onError) {
        // The outcome goes to onSuccess or onError.
        disposables.add(OrderController.getInstance().requestCancelOrder()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onComplete, onError::onError));
    }

    /**
     * The reasons panel over the screen; it fetches the reasons each time it is attached.
     */
    private void openCancelReasons() {
        if (cancelReasonsView == null) {
            cancelReasonsView = new CancelReasonsView(this);
            cancelReasonsView.setListener(this);
            cancelReasonsView.setViewCloseListener(this);
        }
        // Each opening clears the last selection and shows the panel; the container becomes
        // visible before the view goes in.
        cancelReasonsView.resetSelection();
        cancelReasonsView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        findViewById(R.id.select_crew_cancel_reasons_container).setVisibility(View.VISIBLE);
        replaceViewById(R.id.select_crew_cancel_reasons_container, cancelReasonsView);
    }

    private void onOrderCancelled() {
        // Set before the panel changes, so the aborted state that follows shows the cancelled
        // panel instead of the abort dialog.
        cancelledHere = true;
        statusView.onOrderCanceled();
    }

    private void onCancelFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        statusView.resetCancelButton();
        // A CancelOrderException gets the can't-cancel dialog; any other error gets a message.
        if (error instanceof CancelOrderException) {
            showCannotCancelOrderDialog();
        } else {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_msg);
        }
    }

    /**
     * Confirms the selected crew for the order, or asks for any crew with auto search.
     */
    private void sendCrewAssignment() {
        // The answer tells whether the assignment was taken; a failure is logged and shown.
        disposables.add(OrderController.getInstance().sendCrewAssignment()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(assigned -> onCrewAssignmentSent((Boolean) assigned), error -> {
                    AppLogger.getInstance().logException((Throwable) error);
                    showErrorMessage(R.string.dialog_network_error_msg);
                }));
    }

    private void onCrewAssignmentSent(boolean assigned) {
        // A taken assignment refreshes all the editors; one not taken shows a message.
        if (assigned) {
            orderView.refreshAllEditViews();
        } else {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /* ChatView.ChatListener and MapChatView.MapChatListener: the chat with the driver. */

    /**
     * A place to send (CHAT) or a place the driver sent (DRIVER_LOCATION): the map opens under
     * the map chat's pin, its markers shown for that action.
     */
    @Override
    public void onChatAction(MapScreenContext action) {
        if (mapChatView == null) {
            mapChatView = new MapChatView(this);
            mapChatView.setListener(this);
        }
        // DRIVER_LOCATION selects that mode; every other action selects the chat mode.
        mapChatView.setWorkMode(action == MapScreenContext.DRIVER_LOCATION
                ? MapChatView.MapWorkMode.DRIVER_LOCATION : MapChatView.MapWorkMode.CHAT);
        mapChatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        // Each opening makes a new map with no listener, and closeMapChat destroys it.
        mapChatMap = new OrderCreationMapSetup().attachMap(this, null);
        if (mapChatMap != null) {
            mapChatMap.setMarkersDisplayingType(action);
            replaceViewById(R.id.select_crew_map_chat_container, mapChatMap);
            if (action == MapScreenContext.DRIVER_LOCATION) {
                // The place the driver sent, kept by the chat before it asked for the map.
                mapChatMap.moveCamera(new MapGeoPosition(OrderController.getInstance().getSpecifiedLocation()), false);
            }
        }
        // Without a map the pin marks no place to send.
        mapChatView.setFinishButtonEnabled(mapChatMap != null);
        // The map went into the container first; the map chat view is then attached to the same
        // container with it.
        attachViewById(R.id.select_crew_map_chat_container, mapChatView);
        findViewById(R.id.select_crew_map_chat_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessagesUpdated() {
        // The badge follows the chat's unread count.
        showUnreadCount(chatView.getUnreadCount());
    }

    @Override
    public void onHistoryPageNeeded() {
        // The active order's chat runs live; only the history's chat pages back (ChatView loads the page itself).
    }

    /**
     * Tells whether the chat repeats the request that failed: a wrong token gets its dialog and
     * no request is repeated.
     */
    @Override
    public boolean handleError(Throwable err) {
        shouldShowError(err);
        return false;
    }

    @Override
    public void onChatAttached() {
        chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
    }

    @Override
    public void onChatDetached() {
        chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        // The badge is refreshed when the chat closes.
        showUnreadCount(chatView.getUnreadCount());
    }

    /**
     * The chat's top bar (its back button) or the chat that cannot be used here: the chat closes.
     */
    @Override
    public void onRefreshRequested() {
        ViewGroup container = findViewById(R.id.select_crew_chat_container);
        container.setVisibility(View.GONE);
        removeAllChildViews(container);
    }

    /**
     * The place under the pin goes to the driver as a chat message.
     */
    @Override
    public void onConfirmClicked() {
        // The position is read before closeMapChat destroys the map and clears the field; without
        // a map nothing is sent.
        MapGeoPosition position = mapChatMap != null ? mapChatMap.getCurrentPosition() : null;
        closeMapChat();
        if (position != null) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            // The corrected location is stored in the controller and handed to the chat.
            OrderController.getInstance().setCorrectedLocation(location);
            chatView.setCurrentLocation(location);
        }
    }

    @Override
    public void onTopBarClicked() {
        closeMapChat();
    }

    /**
     * The map moves to the device's location.
     */
    @Override
    public void onLocationButtonClicked() {
        requestGoogleLocation(location -> {
            // The map chat view receives the location even without a map; only the camera move
            // needs one.
            mapChatView.onLocationReceived(location);
            if (mapChatMap != null) {
                mapChatMap.moveCamera(new MapGeoPosition(location), true);
            }
        }, true);
    }

    /**
     * The unread count on the status panel's chat button; none hides it.
     */
    private void showUnreadCount(int count) {
        TextView badge = statusView.getMsgCount();
        // A count of 0 or less clears the text and hides the badge; a count of 3 shows "3".
        badge.setText(count > 0 ? String.valueOf(count) : null);
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void closeMapChat() {
        ViewGroup container = findViewById(R.id.select_crew_map_chat_container);
        container.setVisibility(View.GONE);
        // Only the map is destroyed and dropped; the map chat view is kept for the next opening.
        mapChatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        removeAllChildViews(container);
        if (mapChatMap != null) {
            mapChatMap.onDestroy();
            mapChatMap = null;
        }
    }

    /* BaseMapView.MapListener: the order's map tells the screen what happened. */

    /**
     * The map looks up the address under the pin of the map search: the pin shows that it is
     * being found.
     */
    @Override
    public void onGeocodingRequested() {
        // endMapSearch clears this mark again.
        pinView.setGeocodeInProgress(true);
    }

    @Override
    public void onSelectionChanged() {
        // No map view sends it.
    }

    @Override
    public void onStateReset() {
        // The map's padding follows the content's layout.
    }

    @Override
    public void onSelectionCompleted() {
        // No map view sends it.
    }

    @Override
    public void onMarkerSelected(MapMarkerDescriptor marker) {
        // The order's crew is chosen in the content; a tapped marker changes nothing here.
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        // The map geocodes its centre itself during a map search; the screen hears of it through
        // onGeocodingRequested and onAddressGeocoded.
    }

    @Override
    public void onPreScreenCrewsShown() {
        // No pre-screen crews are shown on this map.
    }

    /**
     * The map has put the address under the pin into the edited order: the map search closes back
     * to the editor.
     */
    @Override
    public void onAddressGeocoded() {
        // Outside a map search, a geocoded address changes nothing here.
        if (mapSearchOrder != null) {
            closeMapSearch();
        }
    }

    /* AuctionDriversView.AuctionDriversListener: the drivers' auction offers. */

    @Override
    public void onDriverSelected(int driverId) {
        // The offer is accepted with the active order's id and the driver's id.
        AuctionRequestParam param = new AuctionRequestParam(OrderController.getInstance().getActiveOrder().getOrderId(), driverId);
        disposables.add(OrderController.getInstance().requestAuction(param)
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accepted -> onAuctionDriverAccepted((Boolean) accepted),
                        error -> onAuctionRequestFailed((Throwable) error)));
    }

    @Override
    public void onDriversUpdated() {
        // The panel shows the offers left itself; new ones come with the order state.
    }

    @Override
    public void onBackgroundClicked() {
        // The offers stay attached while hidden, so a new one still alerts.
        findViewById(R.id.select_crew_auction_container).setVisibility(View.GONE);
    }

    @Override
    public void onAlertRequested() {
        findViewById(R.id.select_crew_auction_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onListChanging() {
        // The next change of the offers list inside the container is animated.
        TransitionManager.beginDelayedTransition(findViewById(R.id.select_crew_auction_container));
    }

    @Override
    public void onDriverRemoved(int driverId) {
        // The driver leaves the list before the decline is sent, and a failed decline is only
        // logged.
        auctionView.removeDriver(driverId);
        AuctionRequestParam param = new AuctionRequestParam(OrderController.getInstance().getActiveOrder().getOrderId(), driverId);
        disposables.add(OrderController.getInstance().requestCancelAuction(param)
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(declined -> {
                    // The declined offer has already left the list.
                }, error -> AppLogger.getInstance().logException((Throwable) error)));
    }

    /**
     * Shows the drivers' offers while the active order is an auction still waiting for its driver,
     * and closes them otherwise. The panel is made for the first auction order the screen shows and
     * reads the offers from the order itself.
     */
    private void refreshAuctionOffers() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (auctionView == null) {
            // No panel is made while there is no auction order.
            if (order == null || !order.isAuction()) return;
            auctionView = new AuctionDriversView(this);
            auctionView.setListener(this);
        }
        // With no order, or no auction order active in the panel, the offers close.
        if (order == null || !auctionView.isAuctionOrderActive()) {
            closeAuctionOffers();
        } else if (auctionView.getParent() == null) {
            // Attaching reads the offers.
            replaceViewById(R.id.select_crew_auction_container, auctionView);
            findViewById(R.id.select_crew_auction_container).setVisibility(View.VISIBLE);
            setAlertShown(true);
        } else {
            // A driver not shown yet plays the sound and asks for the alert.
            auctionView.onAttached();
        }
    }

    private void closeAuctionOffers() {
        ViewGroup container = findViewById(R.id.select_crew_auction_container);
        container.setVisibility(View.GONE);
        setAlertShown(false);
        // Only an attached panel is cleared and removed; the panel itself is kept for later
        // orders.
        if (auctionView != null && auctionView.getParent() != null) {
            auctionView.clear();
            container.removeView(auctionView);
        }
    }

    // The order detail's alert icon is there only while the screen holds the offers it shows.
    private void setAlertShown(boolean shown) {
        findViewById(R.id.detail_alert).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * An accepted driver becomes the order's crew with the next order state.
     */
    private void onAuctionDriverAccepted(boolean accepted) {
        if (accepted) {
            // An accepted driver closes the offers; a refusal shows a message.
            closeAuctionOffers();
        } else {
            showErrorMessage(R.string.dialog_network_error_msg);
        }
    }

    private void onAuctionRequestFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    /* AccelerationView.AccelerationListener: raising the price to find a car sooner. */

    @Override
    public void onAccelerateRequested() {
        // Without a changed value the panel's button reads "Cancel".
        closeAcceleration();
    }

    @Override
    public void onAccelerationStarted() {
        // The status panel waits for the update and the button shows it as busy before the raise
        // is sent.
        statusView.setWaitForUpdateComplete(true);
        refreshAccelerationButton();
        disposables.add(OrderController.getInstance().sendOrderUpdate()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAccelerationSent(), error -> onAccelerationFailed((Throwable) error)));
    }

    @Override
    public void onScrollStateChanged(boolean scrollEnabled, boolean canScrollUp) {
        // The panel sits in a plain container: nothing on the screen moves with its list.
    }

    @Override
    public void showError(int messageResId) {
        showErrorMessage(messageResId);
    }

    /**
     * Opens the panel with the order's acceleration as last sent.
     */
    private void openAcceleration() {
        if (accelerationView == null) {
            accelerationView = new AccelerationView(this);
            accelerationView.setAccelerationCompletedListener(this);
        }
        // Each opening reloads the order's acceleration.
        accelerationView.reloadData();
        accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        replaceViewById(R.id.select_crew_acceleration_container, accelerationView);
        findViewById(R.id.select_crew_acceleration_container).setVisibility(View.VISIBLE);
    }

    private void closeAcceleration() {
        ViewGroup container = findViewById(R.id.select_crew_acceleration_container);
        container.setVisibility(View.GONE);
        container.removeAllViews();
        // Reached only from the panel's own events, so the panel exists here.
        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
    }

    /**
     * The raise is answered: the order is no longer busy and the panel closes.
     */
    private void onAccelerationSent() {
        finishAcceleration();
        closeAcceleration();
    }

    private void onAccelerationFailed(Throwable error) {
        finishAcceleration();
        accelerationView.onAccelerationError(error);
    }

    private void finishAcceleration() {
        // Accelerating stops, the controller's pending flag drops and the panel is enabled again.
        // The status panel then stops waiting before the button refreshes.
        accelerationView.stopAccelerating();
        OrderController.getInstance().setAccelerationPending(false);
        accelerationView.enableAndRefresh();
        accelerationView.enableAcceleration();
        statusView.setWaitForUpdateComplete(false);
        refreshAccelerationButton();
    }

    /**
     * The acceleration button shows whether a raise is busy; it is shown only in the accepted state.
     */
    private void refreshAccelerationButton() {
        // Refreshed only while the button shows; redrawing the accepted state updates it.
        if (statusView.getAccelerationButton().getVisibility() == View.VISIBLE) {
            statusView.showAcceptedState(true);
        }
    }
}
