package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.CompletionListener;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.ErrorListener;

import address.model.AddressFocus;
import address.model.CrewSortMode;
import address.model.MapScreenContext;

import app.log.AppLogger;
import app.order.OrderController;
import app.rx.schedulers.IoScheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Screen of the active order: its state, the crews to choose from and the order editing, inside
 * the drawer menu. The order state is followed while the screen is shown.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderContentView.OrderContentListener,
        SelectCrewOrderStatusView.Listener, SelectCrewButtonsView.ButtonsListener,
        CancelReasonsView.CancelReasonsListener, CancelReasonsView.CloseListener, ChatView.ChatListener,
        MapChatView.MapChatListener, AuctionDriversView.AuctionDriversListener, AccelerationView.AccelerationListener {

    /**
     * Run once when the screen finishes; each start replaces it.
     */
    private static BaseActivity.VoidCallback finishCallback;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable stateSubscription;
    private OrderContentView orderView;
    private TabLayout tabLayout;
    // The order's status line and its buttons, under the order content.
    private SelectCrewOrderStatusView statusView;
    // Cancel, auto search and confirm while crews are offered, above the status line.
    private SelectCrewButtonsView buttonsView;
    // Panels over the screen, each in its own container, created when first opened.
    private CancelReasonsView cancelReasonsView;
    private ChatView chatView;
    private MapChatView mapChatView;
    private AuctionDriversView auctionView;
    private AccelerationView accelerationView;

    public static void start(Context context) {
        startWithCallback(context, null);
    }

    public static void startWithCallback(Context context, BaseActivity.VoidCallback callback) {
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
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).overridePendingTransition(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    static void onCrewStateChanged(SelectCrewActivity activity) {
        activity.orderView.refreshAllEditViews();
    }

    static OrderContentView getOrderView(SelectCrewActivity activity) {
        return activity.orderView;
    }

    static void startOrderRefresh(SelectCrewActivity activity) {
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
        followOrderState();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    private void followOrderState() {
        if (stateSubscription != null) {
            stateSubscription.dispose();
        }
        stateSubscription = OrderController.getInstance().observeOrderState()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                    orderView.refreshDetailAndRequirements();
                    refreshAuctionOffers();
                }, error -> AppLogger.getInstance().logException((Throwable) error));
        disposables.add(stateSubscription);
    }

    /**
     * Sends the edited order; the screen then shows it as updated.
     */
    void updateOrder() {
        orderView.setOrderUpdatedNow(true);
        orderView.setLoading(true);
        disposables.add(OrderController.getInstance().sendOrderUpdate()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderUpdated(), error -> onOrderUpdateFailed((Throwable) error)));
    }

    private void onOrderUpdated() {
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        orderView.refreshAllEditViews();
    }

    private void onOrderUpdateFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    public void showErrorMessage(int resId) {
        showSnackbarById(findViewById(R.id.select_crew_content_container), resId, false);
    }

    @Override
    public void finish() {
        super.finish();
        BaseActivity.VoidCallback callback = finishCallback;
        finishCallback = null;
        if (callback != null) {
            callback.call();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /* OrderContentView.OrderContentListener: the order content's edits, header, alert and crews. */

    @Override
    public void setPaymentOptionsAndTitle(PaymentOptionsForEdit options, String title) {
    }

    @Override
    public void refreshPaymentsFooter() {
    }

    /**
     * Busy while a raise of the price is requested and not answered: the status panel's acceleration
     * button then edits the price.
     */
    @Override
    public boolean isBusy() {
        return accelerationView != null && accelerationView.isAccelerating();
    }

    @Override
    public void saveRequirements(UpdatedOrder order) {
    }

    @Override
    public boolean isEditBlocked() {
        return false;
    }

    @Override
    public void onAddressesSelectionClosed() {
    }

    @Override
    public void setCrewListVisible(boolean visible) {
    }

    @Override
    public void setMapSearchCloseAction(Runnable action) {
    }

    @Override
    public void onCrewSelected() {
    }

    @Override
    public void setScrollState(boolean scrollEnabled, boolean listEnabled) {
    }

    @Override
    public void setCrewGroupsVisible(boolean visible) {
    }

    @Override
    public boolean canEditOrder() {
        return false;
    }

    @Override
    public void onSuggestedAddressesShown() {
    }

    @Override
    public void onCrewTabChanged(CrewSortMode mode) {
    }

    @Override
    public void onAuthorizationRequired(String phone) {
    }

    @Override
    public void openMapSearch(AddressFocus focus, UpdatedOrder order, Runnable onClosed) {
    }

    @Override
    public void onCrewGroupEditRestored() {
    }

    @Override
    public void showSelectedCrew(CrewInfo crew) {
    }

    @Override
    public void showAlert() {
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void setCrewListEnabled(boolean enabled) {
    }

    @Override
    public boolean canSavePayments() {
        return false;
    }

    @Override
    public void setEditMode(boolean editing, Runnable onDone, boolean doneClicked, boolean paymentChanged) {
    }

    @Override
    public void onCrewSelectionFinished() {
    }

    @Override
    public void setFooterVisible(boolean visible) {
    }

    @Override
    public void expandContainer() {
    }

    @Override
    public void expandForCrewGroups() {
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggingState) {
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
    }

    /* SelectCrewOrderStatusView.Listener: the status panel's buttons. */

    @Override
    public void onClientInside() {
    }

    @Override
    public void onShareTripClicked() {
    }

    @Override
    public void onAccelerate() {
        openAcceleration();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onClientComingConfirmed() {
    }

    @Override
    public void onCallDriver() {
    }

    @Override
    public void onCancelOrder() {
    }

    @Override
    public void onChatOpened() {
    }

    @Override
    public void onCancelWhileBusy() {
        // The busy acceleration button drops the raise that is not answered yet.
        accelerationView.resetPendingChange();
        finishAcceleration();
    }

    @Override
    public void onNotReady() {
    }

    @Override
    public void onAttached() {
    }

    /* SelectCrewButtonsView.ButtonsListener: cancel, auto search and confirm while crews are offered. */

    @Override
    public void onAutoSearchStarted() {
    }

    @Override
    public void onConfirmed() {
    }

    @Override
    public void cancelOrder(CompletionListener onSuccess, ErrorListener onError) {
    }

    @Override
    public void onCancelCompleted() {
    }

    /* CancelReasonsView.CancelReasonsListener and CloseListener: the reasons after a cancel. */

    @Override
    public void fetchReasons(CompletionListener onSuccess, ErrorListener onError) {
    }

    @Override
    public void onScrollChanged(boolean showDivider, boolean canScrollUp) {
    }

    @Override
    public void submitReason(CompletionListener onSuccess, ErrorListener onError) {
    }

    @Override
    public void onViewClosed(boolean success) {
    }

    /* ChatView.ChatListener and MapChatView.MapChatListener: the chat with the driver. */

    @Override
    public void onChatAction(MapScreenContext action) {
    }

    @Override
    public void onMessagesUpdated() {
    }

    @Override
    public void onHistoryPageNeeded() {
    }

    @Override
    public boolean handleError(Throwable err) {
        return false;
    }

    @Override
    public void onChatAttached() {
    }

    @Override
    public void onChatDetached() {
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onConfirm3() {
    }

    @Override
    public void onTopBarClicked() {
    }

    @Override
    public void onLocationButtonClicked() {
    }

    /* AuctionDriversView.AuctionDriversListener: the drivers' auction offers. */

    @Override
    public void onDriverSelected(int driverId) {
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
        TransitionManager.beginDelayedTransition(findViewById(R.id.select_crew_auction_container));
    }

    @Override
    public void onDriverRemoved(int driverId) {
        auctionView.removeDriver(driverId);
        AuctionRequestParam param = new AuctionRequestParam(OrderController.getInstance().getActiveOrder().getOrderId(), driverId);
        disposables.add(OrderController.getInstance().requestAuctionBid(param)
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
            if (order == null || !order.isAuction()) return;
            auctionView = new AuctionDriversView(this);
            auctionView.setListener(this);
        }
        if (order == null || !auctionView.isAuctionOrderActive()) {
            closeAuctionOffers();
        } else if (auctionView.getParent() == null) {
            // Attaching reads the offers.
            replaceViewById(R.id.select_crew_auction_container, auctionView);
            findViewById(R.id.select_crew_auction_container).setVisibility(View.VISIBLE);
        } else {
            // A driver not shown yet plays the sound and asks for the alert.
            auctionView.onAttached();
        }
    }

    private void closeAuctionOffers() {
        ViewGroup container = findViewById(R.id.select_crew_auction_container);
        container.setVisibility(View.GONE);
        if (auctionView != null && auctionView.getParent() != null) {
            auctionView.clear();
            container.removeView(auctionView);
        }
    }

    /**
     * An accepted driver becomes the order's crew with the next order state.
     */
    private void onAuctionDriverAccepted(boolean accepted) {
        if (accepted) {
            closeAuctionOffers();
        } else {
            showErrorMessage(R.string.dialog_network_error_msg);
        }
    }

    private void onAuctionRequestFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (auctionView != null) {
            auctionView.setActivityPaused(false);
        }
        refreshAuctionOffers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (auctionView != null) {
            auctionView.setActivityPaused(true);
            if (isFinishing()) {
                // Stops the offers' countdowns.
                auctionView.clear();
            }
        }
    }

    /* AccelerationView.AccelerationListener: raising the price to find a car sooner. */

    @Override
    public void onAccelerateRequested() {
        // Without a changed value the panel's button reads "Cancel".
        closeAcceleration();
    }

    @Override
    public void onAccelerationStarted() {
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
        accelerationView.reloadData();
        accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        replaceViewById(R.id.select_crew_acceleration_container, accelerationView);
        findViewById(R.id.select_crew_acceleration_container).setVisibility(View.VISIBLE);
    }

    private void closeAcceleration() {
        ViewGroup container = findViewById(R.id.select_crew_acceleration_container);
        container.setVisibility(View.GONE);
        container.removeAllViews();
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
        if (statusView.getAccelerationButton().getVisibility() == View.VISIBLE) {
            statusView.showAcceptedState(true);
        }
    }
}
