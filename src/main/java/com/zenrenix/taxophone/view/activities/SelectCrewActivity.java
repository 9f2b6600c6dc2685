package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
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
import app.search2.AddressSearchManager;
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
    // The order content's edit mode: the Done footer under the content (found when first used),
    // the action its Done runs, the payments being edited, and whether the edited order is being sent.
    private FooterButtonView footerButton;
    private Runnable editDoneAction;
    private PaymentOptionsForEdit editedPaymentOptions;
    private boolean orderUpdating;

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
                .subscribe(order -> orderView.refreshDetailAndRequirements(),
                        error -> AppLogger.getInstance().logException((Throwable) error));
        disposables.add(stateSubscription);
    }

    /**
     * Sends the edited order; the screen then shows it as updated.
     */
    void updateOrder() {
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
        if (result.code == UpdatedOrder.ATTR_ERROR) {
            OrderController controller = OrderController.getInstance();
            OrderDraft draft = controller.getOrderDraft();
            showAttributeValueErrorDialog(result.message, true, draft.canCreateOrder(),
                    new OrderCallback(this, controller, draft));
        } else {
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

    // The footer's Done takes the editor's title; while payments are edited it also follows them.
    @Override
    public void setPaymentOptionsAndTitle(PaymentOptionsForEdit options, String title) {
        editedPaymentOptions = options;
        getFooterButton().setText(title);
        refreshPaymentsFooter();
    }

    // Payments that may not be saved (finishEditing then keeps the saved ones) give the Done its error look.
    @Override
    public void refreshPaymentsFooter() {
        getFooterButton().setErrorState(editedPaymentOptions != null && !canSavePayments());
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void saveRequirements(UpdatedOrder order) {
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
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setMapSearchCloseAction(Runnable action) {
        // This screen has no map search (no map): no close action is kept.
    }

    // A crew chosen in the content's pager can be confirmed with the crew buttons.
    @Override
    public void onCrewSelected() {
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

    @Override
    public void onSuggestedAddressesShown() {
        AddressSearchManager.getInstance().setSearchEnabled(true);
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

    @Override
    public void openMapSearch(AddressFocus focus, UpdatedOrder order, Runnable onClosed) {
        // This screen has no map to search an address on; the suggestions stay open.
    }

    @Override
    public void onCrewGroupEditRestored() {
        setCrewListVisible(true);
    }

    // The crew buttons' confirm is offered for the crew the content shows as selected.
    @Override
    public void showSelectedCrew(CrewInfo crew) {
        buttonsView.setConfirmVisible(crew != null);
    }

    @Override
    public void showAlert() {
        // Nothing on this screen holds an alert of the order to show.
    }

    @Override
    public void onHeaderClick() {
        // The content has a fixed place on this screen: there is no sheet for its header to fold or unfold.
    }

    @Override
    public void setCrewListEnabled(boolean enabled) {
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

    @Override
    public void expandContainer() {
        // The content has a fixed place on this screen: there is no sheet to expand.
    }

    @Override
    public void expandForCrewGroups() {
        // The content has a fixed place on this screen: there is no sheet to expand.
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggingState) {
        // The content has a fixed place on this screen: there is no sheet to drag.
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
        // An edited address's city changes nothing on the active order's screen.
    }

    private FooterButtonView getFooterButton() {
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
        Runnable action = editDoneAction;
        if (action != null) {
            orderView.setDoneButtonClicked(true);
            action.run();
            orderView.setDoneButtonClicked(true);
        }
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
    }

    @Override
    public void onDriversUpdated() {
    }

    @Override
    public void onBackgroundClicked() {
    }

    @Override
    public void onAlertRequested() {
    }

    @Override
    public void onListChanging() {
    }

    @Override
    public void onDriverRemoved(int driverId) {
    }

    /* AccelerationView.AccelerationListener: raising the price to find a car sooner. */

    @Override
    public void onAccelerateRequested() {
    }

    @Override
    public void onAccelerationStarted() {
    }

    @Override
    public void onScrollStateChanged(boolean scrollEnabled, boolean canScrollUp) {
    }

    @Override
    public void showError(int messageResId) {
    }
}
