/*
 * Handles the screen opened from a tapped push notification. handleIntent stores the push payload
 * and its type in the PushMessageHandler singleton, or restarts the initial flow when no group is
 * selected. startLoading waits for the session-loaded signal and then loads, in sequence, orders,
 * client infos, family bundles and the order state, with most steps replacing an error by an empty
 * result. routeByPushType then reads the stored push data and opens the matching screen.
 * Bundle-order pushes skip that path and load bundle orders separately before routing. onNewIntent
 * repeats both steps when an existing instance receives another push.
 */
package com.zenrenix.taxophone.view.activities.load;

import appstate.PaymentManager;

import android.content.Intent;
import android.text.TextUtils;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.base.ClientOrderActivity;


import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.log.AppLogger;
import app.order.OrderController;
import io.reactivex.Single;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import app.startup.SessionDataLoader;
import app.util3.NumberUtils;
import app.util3.PhoneDialer;
import app.garlavex.GarlaVexManager;

import app.rx.schedulers.IoScheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.contract.InitialView;
import io.reactivex.disposables.Disposable;
import push.PushMessageHandler;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushActivity extends ClientOrderActivity implements InitialView {

    /**
     * Holds the last order-state response. It is set to null when loading fails with a null
     * message or a message of "104".
     */
    private OrderForStateResponse orderState;

    /**
     * If the bundle map has exactly one entry, only a bundle whose id equals bundleId is stored
     * and its status screen opened; when no id matches, nothing opens. More than one bundle opens
     * the current-orders list. A null or empty map opens the main screen.
     */
    private void routeToOrderBundle(List<JaldaToOrder> orders, long bundleId) {
        Map<OrderBundle, List<JaldaToOrder>> bundleMap =
                JaldaToRepository.getInstance().getBundleMap();
        if (bundleMap != null && bundleMap.size() == 1) {
            JaldaToRepository repo = JaldaToRepository.getInstance();
            Set<OrderBundle> bundles = repo.getBundleMap().keySet();
            if (bundles.isEmpty()) {
                return;
            }

            for (OrderBundle bundle : bundles) {
                if (bundle != null && bundle.getId() == bundleId) {
                    repo.setBundleId(bundleId);
                    repo.setOrderBundle(bundle);
                    // The current order is set only when the orders list is not empty.
                    if (!orders.isEmpty()) {
                        repo.setCurrentOrder(orders.get(0));
                    }
                    BundlesStatusActivity.start(this);
                    return;
                }
            }
        } else if (bundleMap != null && bundleMap.size() > 1) {
            CurrentOrdersActivity.start(this, getActiveListType());
        } else {
            MainActivity.launch(this);
        }
    }

    /**
     * True only when the push names a known client and that client has the cashless account
     * history flag set.
     */
    private boolean hasCashlessHistory() {
        ClientInfo client = findCurrentClient();
        return client != null && client.isUseCashlessAccountHistory();
    }

    private boolean hasBonusHistory() {
        ClientInfo client = findCurrentClient();
        return client != null && client.isUseBonusAccountHistory();
    }

    /**
     * Returns 1 for a BalanceZero push and 2 for a BalanceOne push, otherwise 0. If both checks
     * are true, the BalanceZero check wins because it runs first.
     */
    private int getHistoryAccountType() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        if (handler.isBalanceZeroAccount()) return 1;
        if (handler.isBalanceOneAccount()) return 2;
        return 0;
    }

    /**
     * Finds the client named by the push's "client_id". For example, "17" returns the listed
     * client with id 17. A missing id, an id that is absent from the list, or a parsed value such
     * as "-3" that is not positive all return null.
     */
    private ClientInfo findCurrentClient() {
        Map<String, String> data = PushMessageHandler.getInstance().getData();
        if (data == null || data.isEmpty()) {
            return null;
        }

        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClientList();
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        String idStr = data.get("client_id");
        if (idStr == null || idStr.isEmpty()) {
            return null;
        }

        int clientId = NumberUtils.parseIntSafe(idStr);
        if (clientId <= 0) {
            return null;
        }

        for (ClientInfo info : clients) {
            if (info != null && info.getId() == clientId) {
                return info;
            }
        }
        return null;
    }

    /**
     * For example, "TRUE" or "true" gives 1. Any other value, a missing key, or missing push data
     * gives -1.
     */
    private int getActionFlag() {
        Map<String, String> data = PushMessageHandler.getInstance().getData();
        if (data == null || data.isEmpty()) {
            return -1;
        }
        String actionFlag = data.get("is_action");
        return (actionFlag != null && actionFlag.equalsIgnoreCase("true")) ? 1 : -1;
    }

    /**
     * The session-loaded value is ignored. Once the orders load finishes, this step emits a single
     * TRUE.
     */
    private ObservableSource fetchOrdersOrEmpty(Boolean hasClients) {
        // A failed order load still lets the chain go on, as with no current orders.
        return OrderController.getInstance().loadOrders()
                .onErrorComplete()
                .toSingleDefault(Boolean.TRUE)
                .toObservable();
    }

    /**
     * The incoming value is ignored. Unlike the order and bundle steps, this step has no error
     * fallback, so a failure here reaches onLoadError.
     */
    private static ObservableSource fetchClientInfos(Object ordersLoaded) {
        return ClientInfoRepository.getInstance()
                .fetchClientInfos()
                .subscribeOn(IoScheduler.io())
                .toObservable();
    }

    /**
     * The client list is ignored. Any error is replaced by an empty list, so the order-state step
     * still runs.
     */
    private ObservableSource fetchBundles(List clients) {
        return loadBundlesSource()
                .onErrorReturnItem(new ArrayList<>())
                .subscribeOn(IoScheduler.io());
    }

    /**
     * Any error is replaced by an empty response, so routing still happens after a failed state
     * request.
     */
    private ObservableSource fetchOrderState(List orders) {
        return loadOrderStateSource()
                .onErrorReturnItem(new OrderForStateResponse())
                .subscribeOn(IoScheduler.io())
                .toObservable();
    }

    private void onOrderStateLoaded(OrderForStateResponse response) {
        orderState = response;
        routeByPushType();
    }

    /**
     * A null message, or a message equal to "104", still routes the push, but with orderState set
     * to null. Any other message shows the network error dialog instead.
     */
    private void onLoadError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (throwable.getMessage() == null || throwable.getMessage().equals("104")) {
            orderState = null;
            routeByPushType();
        } else {
            super.showNetworkErrorDialog(PushActivity.this);
        }
    }

    @Override
    public void startLoading() {
        // Each flatMap starts its load only after the previous step emits. The final response, or
        // an error, is handled on the main thread.
        Disposable sub = SessionDataLoader.getInstance()
                .getLoadedSubject()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(t -> fetchOrdersOrEmpty((Boolean) t))
                .flatMap(c -> fetchClientInfos(c))
                .flatMap(s -> fetchBundles((List) s))
                .flatMap(o -> fetchOrderState((List) o))
                .observeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onOrderStateLoaded((OrderForStateResponse) response), throwable -> onLoadError((Throwable) throwable));
        subscriptions.add(sub);
    }

    @Override
    public void handleIntent() {
        // The payload is a String-to-String map under a fixed extra key. If the extra is missing,
        // both the data and the action stored in the handler are null.
        HashMap<String, String> data =
                (HashMap) getIntent().getSerializableExtra("com.zenrenix.taxophone.push_extra");

        String action = data != null ? data.get("type") : null;
        PushMessageHandler.getInstance().setData(data);
        PushMessageHandler.getInstance().setAction(action);

        // With no group selected, the initial flow is started with no push data attached, and this
        // screen finishes.
        if (GarlaVexManager.getInstance().isGroupMissing()) {
            InitialActivity.start(this);
            finish();
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onResetRequested() {/*unused*/}

    @Override
    public void onPinSet(String pin) {/*unused*/}

    @Override
    public void onPinEntered(String pin) {/*unused*/}

    /**
     * Dials the phone of the company tied to the selected VTM, but only when that phone number is
     * not empty.
     */
    @Override
    public void openExternalLink() {
        VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
        String phone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtm);
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dialPhone(this, phone);
        }
    }

    @Override
    public void onRemindRequested() {/*unused*/}

    /**
     * Moves on to city or VTM selection and finishes this screen.
     */
    @Override
    public void onSettingsChanged() {
        super.openNextScreen();
    }

    @Override
    public void onPositive() {/*unused*/}

    /**
     * Runs the whole loading chain again from the session-loaded signal.
     */
    @Override
    public void reloadData() {
        startLoading();
    }

    @Override
    public void onNegative() {/*unused*/}

    @Override
    public void onFingerprintRequested() {/*unused*/}

    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats both steps for a push that reaches an instance which is already running.
        super.onNewIntent(intent);

        handleIntent();
        startLoading();
    }

    /**
     * Family cards are requested only when family access is open. Otherwise an empty list is
     * emitted, so the next step always receives a list.
     */
    private Observable loadBundlesSource() {
        boolean canLoad = PushMessageHandler.getInstance().isFamilyAccessOpened();
        if (canLoad) {
            return PaymentManager.getInstance().getFamilyCardsObservable(true).toObservable();
        }
        return Observable.just(new ArrayList<>());
    }

    /**
     * For example, an id of "42" requests the state of order 42. An id such as "abc" is logged
     * and, like a null or empty id, yields an empty response.
     */
    private Single loadOrderStateSource() {
        String id = PushMessageHandler.getInstance().orderId();
        if (id != null && !id.isEmpty()) {
            try {
                return OrderController.getInstance().requestOrderState(Long.parseLong(id));
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return Single.just(new OrderForStateResponse());
    }

    public void routeByPushType() {
        PushMessageHandler handler = PushMessageHandler.getInstance();

        // Bundle-order pushes bypass all other routing and are handled asynchronously by
        // loadOrderFromPush.
        if (handler.isOrderStateWithBundle()) {
            loadOrderFromPush();
        } else {
            // Non-order pushes without a changed VTM key take the chain below and return; a
            // changed key leads to the VTM dialog. Only order notifications reach
            // routeAfterOrder.
            if (!handler.isOrderNotification()) {
                if (!handler.isVtmKeyChanged()
                        && (!handler.isOrderNotification() || !handler.needsOrderAlert())) {
                    // The first matching case wins: auth, referral, news, balance history,
                    // finished order, and then routeDefault. In this chain, only the news branch
                    // finishes this activity itself.
                    if (handler.isNeedAuth()) {
                        AuthActivity.start(this);
                    } else if (handler.handleReferralCode()) {
                        SharingActivity.start(this, SharingActivity.StartMode.PUSH, null);
                    } else if (handler.handleClientNews()) {
                        NewsActivity.start(this, true, -1, getActionFlag(), false);
                        finish();
                    } else if ((handler.isBalanceZeroAccount() && hasCashlessHistory())
                            || (handler.isBalanceOneAccount() && hasBonusHistory())) {
                        // For example, a BalanceZero push from a client with cashless history
                        // opens the balance detail screen with type 1.
                        BalanceDetailActivity.launch(this, getHistoryAccountType(), -1);
                    } else if (handler.isEmployeeFinishedOrder()) {
                        OrdersHistoryActivity.start(this, false, this::openMain);
                    } else {
                        routeDefault();
                    }
                    return;
                }

                if (PushMessageHandler.getInstance().isVtmKeyChanged()) {
                    // When push data is present, a refresh is flagged and the dialog is shown; its
                    // callback runs openInitialFlow. Without data, nothing is shown and routing
                    // stops here.
                    if (handler.getData() != null) {
                        handler.setNeedsRefresh(true);
                        showChangeVtmDialog(() -> openInitialFlow(handler));
                    }
                    return;
                }
            }
            routeAfterOrder();
        }
    }

    /**
     * An active flag is cleared and routing continues. If that flag is not set but the active
     * order has ended, bonus parameters are cleared and the finish-order screen opens, ending
     * routing.
     */
    private void routeAfterOrder() {
        if (OrderController.getInstance().isActive()) {
            OrderController.getInstance().setActive(false);
        } else if (OrderController.getInstance().isActiveOrderEnded()) {
            PaymentManager.getInstance().clearBonusParams();
            FinishOrderActivity.start(this);
            return;
        }

        routeByClient();
    }

    /**
     * Example: the push order is "42" and the active order is 7. Order 42 becomes active and the
     * per-order chat, payment options, crew types and destinations are reset. A chat message then
     * opens crew selection, an order alert opens it with a null callback, and anything else opens
     * the main screen. An empty or non-positive id opens nothing.
     */
    private void routeByClient() {
        String orderIdStr = PushMessageHandler.getInstance().orderId();
        if (TextUtils.isEmpty(orderIdStr)) {
            return;
        }

        long orderId = 0;
        try {
            orderId = Long.parseLong(orderIdStr);
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
        }

        if (orderId <= 0) {
            return;
        }

        // wasNull is true whenever the order in the push differs from the active order, not only
        // when there is no active order.
        boolean wasNull = OrderController.getInstance().getActiveOrderId() != orderId;
        if (wasNull) {
            OrderController.getInstance().setActiveOrder(orderId, false, false);
        }

        if (wasNull) {
            OrderController.getInstance().resetChat();
            PaymentManager.getInstance().resetOptions();
            CrewTypeManager.getInstance().setChanged(true);
            JaldaToRepository.getInstance().setUseDestinations(false);
            CrewTypeManager.getInstance().update();
            OrderController.getInstance().setOrderChanged(true);
        }

        if (PushMessageHandler.getInstance().isChatMessage()) {
            SelectCrewActivity.start(this);
        } else if (PushMessageHandler.getInstance().needsOrderAlert()) {
            SelectCrewActivity.startWithCallback(this, null);
        } else {
            MainActivity.launch(this);
        }
    }

    /**
     * Only the first VTM whose key matches is examined. If its city list is null or empty, or
     * already contains the current city, nothing changes. Otherwise its first city is selected and
     * marked as awaiting load.
     */
    private void selectVtmForKey(String vtmKey) {
        if (vtmKey == null || vtmKey.isEmpty()) {
            return;
        }

        CityInfo currentCity =
                GarlaVexManager.getInstance().findSelectedCity();

        List<VtmInfo> vtms = GarlaVexManager.getInstance().getVtms();
        for (VtmInfo vtm : vtms) {
            if (vtm != null && vtm.getKey().equals(vtmKey)) {
                List<CityInfo> cities = vtm.getCities();
                if (cities == null
                        || cities.isEmpty()
                        || cities.contains(currentCity)) {
                    return;
                }

                CityInfo first = cities.get(0);
                if (first != null) {
                    GarlaVexManager.getInstance().selectCityInList(first);
                    GarlaVexManager.getInstance().setSelectedCity(first);
                    GarlaVexManager.getInstance().setAwaitingLoad(true);
                    GarlaVexManager.getInstance().selectCity(first);
                }
                return;
            }
        }
    }

    /**
     * The city is switched before the VTM is selected by key. The session is then reset, and the
     * initial activity is started with the push data before this screen finishes.
     */
    private void openInitialFlow(PushMessageHandler handler) {
        selectVtmForKey(handler.vtmKey());
        GarlaVexManager.getInstance().selectVtmByKey(handler.vtmKey());
        SessionDataLoader.getInstance().resetForLogout();
        InitialActivity.startWithPush(this, handler.getData());
        finish();
    }

    private void openMain() {
        MainActivity.launch(this);
    }

    /**
     * orderId holds the parsed bundle id. The orders load runs first, then the history bundle for
     * that id, and the resulting orders are routed with the same id. Errors are only logged, so no
     * screen opens after a failure.
     */
    private void loadOrderFromPush() {
        String bundleIdStr = PushMessageHandler.getInstance().orderBundleId();
        if (bundleIdStr == null || bundleIdStr.isEmpty()) {
            return;
        }

        try {
            long orderId = Long.parseLong(bundleIdStr);

            JaldaToRepository repo = JaldaToRepository.getInstance();
            Disposable disp = repo.loadOrders()
                    .ignoreElement()
                    .subscribeOn(IoScheduler.io())
                    .andThen(repo.loadHistoryBundle(orderId))
                    .subscribeOn(IoScheduler.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onBundlesLoaded(orderId, (List<JaldaToOrder>) response), error -> logError((Throwable) error));

            subscriptions.add(disp);
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    private void onBundlesLoaded(long bundleId, List<JaldaToOrder> orders) {
        routeToOrderBundle(orders, bundleId);
    }

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * With a single order: if the push order is active, routing goes through routeAfterOrder. A
     * push that is not a client message opens nothing. A client message opens crew selection when
     * orders exist and passenger mode is off, and the main screen otherwise. Without a single
     * order, a non-empty order list opens current orders; if there are no orders, the client is
     * restored from a link and the main screen opens.
     */
    public void routeDefault() {
        if (OrderController.getInstance().hasSingleOrder()) {
            String oid = PushMessageHandler.getInstance().orderId();
            if (hasActiveOrder(oid)) {
                routeAfterOrder();
                return;
            } else if (!PushMessageHandler.getInstance().isClientMessage()) {
                return;
            } else {
                if (OrderController.getInstance().isOrderListNotEmpty()
                        && !OrderController.getInstance().isPassengerMode()) {
                    SelectCrewActivity.startWithCallback(this, null);
                    return;
                }
            }
        } else {
            if (OrderController.getInstance().hasOrders()) {
                CurrentOrdersActivity.start(this, getActiveListType());
                return;
            } else {
                restoreClientFromLink();
            }
        }

        MainActivity.launch(this);
    }
}
