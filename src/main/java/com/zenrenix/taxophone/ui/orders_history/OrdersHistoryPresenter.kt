/*
 * Drives the orders-history screen: it loads a page of past orders, filters them by a state tab
 * and an owner chip, and redraws one of several screens (list, detail, track, chat, chat map,
 * feedback, comment) chosen by ordersFilter and the provider's selectedItem. start() begins the
 * path loadOrders → onHistoryPageLoaded → showCurrentScreen. User actions in the list and detail
 * set ordersFilter and call showCurrentScreen again. Alongside this, lifecycle hooks bind
 * order-controller streams for the agreement image, address preloading and crew info. attachView
 * must run before start, since most drawing goes through the lateinit detailsView.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.graphics.Bitmap

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import app.log.AppLogger
import app.order.OrderController
import app.orderhistory2.OrderHistoryOptionsDialog

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.agreement.AgreementActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import evmevio.OrdersHistoryScreen
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse

/**
 * isHistory picks, in viewIsReady, between the history flow and the live order-list stream, and it
 * also blocks the pre-order frame in onHistoryDetailLoadSuccess.
 */
class OrdersHistoryPresenter(isHistory: Boolean) : LifecyclePresenter<OrdersHistoryContract.View>(),
    OrdersHistoryContract.Presenter, OrdersHistoryView {

    /**
     * Copied from the constructor argument in init.
     */
    private var isHistory = false
    private val history: HistoryOrderFlow<*> = HistoryOrderFlow<Any>()
    private val agreement: AgreementOrderFlow<*> = AgreementOrderFlow<Any>()
    private val addressPreloadFlow: AddressPreloadFlow = AddressPreloadFlow()

    // Set by evmevio.OrdersHistoryPresenterInjector from the app graph (AppComponent.inject).
    lateinit var mediaContentProvider: app.photos.SelectedPhotosHolder
    /**
     * These providers are lateinit and stay unset until the injection in init runs.
     */
    lateinit var timeProvider: app.departure.DepartureTimeManager
    lateinit var orderProvider: OrderController
    lateinit var loggingProvider: AppLogger
    lateinit var ordersHistoryProvider: app.orders.OrdersHistoryManager
    lateinit var crewsProvider: app.crews.SettingsStore
    lateinit var crewTypesProvider: crewtypes.CrewTypeManager
    lateinit var analyticsProvider: analytics.AnalyticsTracker
    lateinit var clientInfoProvider: app.client.ClientInfoRepository
    lateinit var savedAddressesProvider: com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
    lateinit var jaldaToProvider: settings2.JaldaToRepository

    /**
     * Set only by attachView; start, showCurrentScreen, showLoading and hideLoading all throw if
     * they run before it.
     */
    private lateinit var detailsView: OrdersHistoryDetailsView
    private var listener: OrdersHistoryView.OrdersHistoryListener? = null
    /**
     * Selects which screen showCurrentScreen draws; it starts on the list.
     */
    private var ordersFilter = OrdersHistoryScreen.ORDERS_LIST
    /**
     * True while a pull-to-refresh or detail refresh is in progress; loadOrders then skips its own
     * progress indicator, and showDetail passes its negation to the view.
     */
    private var refreshing = false
    /**
     * stateTab and ownerChip hold the list filters read by filteredOrders; any non-zero value
     * makes isSearchActive true.
     */
    private var stateTab = 0
    private var ownerChip = 0
    /**
     * The last loaded page, holding only OrdersHistoryItem elements; onDeleteOrder removes entries
     * locally without reloading.
     */
    private var orders: List<OrdersHistoryItem> = emptyList()

    /**
     * Method references are kept in fields, so the same function objects are handed to the flows
     * and subscriptions below.
     */
    private val agreementSuccessRef = this::onAgreementLoadSuccess
    private val agreementFailureRef = this::onAgreementLoadFailure
    private val detailsSuccessRef = this::onHistoryDetailLoadSuccess
    private val detailsFailureRef = this::onHistoryDetailLoadFailure
    private val historySuccessRef = this::onOrdersHistoryLoadSuccess
    private val historyFailureRef = this::onOrdersHistoryLoadFailure
    /**
     * The logger instance is taken once, when the presenter is built.
     */
    private val errorLogRef: (Throwable) -> Unit = AppLogger.getInstance()::logHandledException
    private val connectFailureRef = this::onConnectClientAndDriverFailure
    private val historyStartRef: (List<*>) -> Unit = {
        this.view.setOrdersList(it)
    }

    private val pageSuccessRef = this::onHistoryPageLoaded
    private val pageFailureRef = this::onHistoryPageFailed

    init {
        this.isHistory = isHistory
        // Fills the lateinit providers above, so none of them may be read before construction
        // finishes.
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun onCreate(view: OrdersHistoryContract.View) {
        super.onCreate(view)

        // Registers result handlers on the history and agreement flows, before onStart and
        // viewIsReady start them.
        this.history.setSuccessCallback(this.historySuccessRef)
        this.history.setErrorCallback(this.historyFailureRef)
        this.agreement.setSuccessCallback(this.agreementSuccessRef)
        this.history.setSuccessCallback(this.historyStartRef)
        this.agreement.setSuccessCallback(this.detailsSuccessRef)
        this.agreement.setErrorCallback(this.detailsFailureRef)
        this.agreement.setErrorCallback(this.agreementFailureRef)
    }

    override fun onStart() {
        super.onStart()

        val orderController = OrderController.getInstance()
        // refreshAgreement runs as a side effect of each address update and passes the value
        // through unchanged.
        this.bind(orderController.updateAddressFlow.map<Stateful<*>>(this::refreshAgreement))

        // Keeps the loading indicator on from subscription until the agreement either succeeds or
        // fails.
        this.bind(this.agreement.onSuccess().doOnSubscribe {
            this.view.setLoading(true)
        }
        .doOnSuccess {
            this.view.setLoading(false)
        }
        .doOnError {
            this.view.setLoading(false)
        })
        // Loading is shown on the first preload step and hidden on cancel or completion; failures
        // go to onConnectClientAndDriverFailure.
        this.bind(orderController.connectClientAndDriverByOrderFlow(this.addressPreloadFlow
        .doOnFirst {
            this.view.setLoading(true)
        }
        .doOnCancel {
            this.view.setLoading(false)
        }
        .doOnComplete {
            this.view.setLoading(false)
        }))
        .subscribe(
            Consumer(Runnable::run),
            Consumer(this.connectFailureRef)
        )
        this.bind(orderController.getAddressStringsFlow(this.addressPreloadFlow)
                             .subscribeOn(Schedulers.io()))

        // Each order state is swapped for the controller's cached crew info, and an empty result
        // falls back to the plain order-state flow; whatever arrives goes to setCrewInfo.
        this.bind(orderController.getOrderStateFlow(this.addressPreloadFlow, false)
        .flatMapSingle(this::getCrewFromCache))
        .switchIfEmpty(orderController.getOrderStateFlow(this.addressPreloadFlow, false))
        .subscribe(
            Consumer(this.view::setCrewInfo),
            Consumer(this.errorLogRef)
        )

        // The preload is started last, after every stream above that reads it has been bound.
        this.addressPreloadFlow.start()
    }

    override fun onStop() {
        super.onStop()

        // Tells the controller to stop all of its listeners and halts the car tracker while the
        // screen is not visible.
        OrderController.getInstance().stopAllListen(true)
        this.view.stopCarTracker()
    }

    private fun onAgreementLoadSuccess(bitmap: Bitmap) {
        this.view.showAgreement(bitmap)
    }

    private fun onAgreementLoadFailure(th: Throwable) {
        AppLogger.getInstance().logHandledException(th)
        // On failure the view still gets a call, with no bitmap.
        this.view.showAgreement(null)
    }

    private fun onHistoryDetailLoadSuccess(data: CrewInfo) {
        this.view.setCrewInfo(data)

        // The pre-order frame is shown only on a live screen, for a future pre-order, while the
        // lifecycle is active; nothing here hides it again.
        if (
            !this.isHistory &&
            data.state == CrewInfo.State.PRE_ORDER_FUTURE &&
            this.lifecycleActive
        ) {
            this.view.setPreOrderFrameVisibility(true)
        }
    }

    /**
     * The order state is ignored; the result is always the controller's crew-info cache.
     */
    private fun getCrewFromCache(data: OrderForStateResponse): Single<*> {
        return OrderController.getInstance().getCrewInfoCache()
    }

    private fun onHistoryDetailLoadFailure(th: Throwable) {
    }

    override fun viewIsReady() {
        // The agreement flow starts in both modes; only the order source below depends on
        // isHistory.
        this.bind(this.agreement.start())

        if (this.isHistory) {
            this.bind(this.history.start())
        } else {
            // startWith(Unit) draws the list once at once and then again on each update.
            // switchMapSingle drops a pending draw when a newer update arrives.
            this.bind(OrderController.getInstance()
                                     .getOrderListUpdatedFlow()
                                     .startWith(Unit)
                                     .switchMapSingle<Runnable>(this::historyStart)
                         .subscribe(Consumer(Runnable::run)))

            this.bind(OrderController.getInstance().getCrewInfoFlow())
            .doOnSubscribe {
                this.view.setLoading(true)
                // Clears the shown order number as the crew-info subscription begins.
                this.view.showOrderNumber(null, "")
            }
            .subscribe(
                Consumer(this.view::setCrewInfo),
                Consumer(this.errorLogRef)
            )
        }
    }

    override fun onViewSubscribeOut() {
        // Restarts address preloading when the view unsubscribes.
        this.bind(this.addressPreloadFlow.start())
    }

    private fun onOrdersHistoryLoadSuccess(history: List<*>) {
        this.view.setOrdersList(history)
        this.view.setLoading(false)
    }

    private fun onOrdersHistoryLoadFailure(th: Throwable) {
        AppLogger.getInstance().logHandledException(th)
        this.view.setLoading(false)
    }

    /**
     * Each failure resets the retry counter and replays the repeat requests; when they complete,
     * preloading starts over.
     */
    private fun onConnectClientAndDriverFailure(th: Throwable) {
        AppLogger.getInstance().logHandledException(th)
        Application.toastLong("AddresPreload failure reset")

        this.addressPreloadFlow.resetMaxRepeatCount()
        this.bind(this.addressPreloadFlow.repeatRequestsFlow
        .doOnComplete {
            this.addressPreloadFlow.start()
        }
        .subscribe())
    }

    override fun closeDetailInfoDrawer() {
        // Does nothing when the drawer is already closed.
        if (!this.view.isDetailInfoDrawerOpen) return

        this.view.closeDrawer(true)
    }

    private fun getLocalizedString(str: String): String {
        // Only the car-found message is translated; every other string, the empty one included, is
        // returned unchanged.
        return when (str) {
            OrderController.MSG_CAR_FOUND_WAITING_FOR_CONFIRMATION ->
                Application.resources.getString(R.string.state_CareFoundWaitingForConfirmation)

            "" -> ""
            else -> str
        }
    }

    private fun onOrdersReady(list: List<*>) {
        this.view.setOrdersList(list)
    }

    /**
     * Starts the controller's flow actions, refreshing the agreement on subscribe, and returns
     * receiver untouched so it can sit inside map.
     */
    private fun refreshAgreement(receiver: Stateful<*>): Stateful<*> {
        OrderController.getInstance()
                       .loadFlowActions()
                       .doOnSubscribe {
                           agreement.refresh()
                       }
                   .subscribe(Consumer(Runnable::run), Consumer(AppLogger.getInstance()::logHandledException))
        return receiver
    }

    private fun <T> historyStart(receiver: T): SingleSource<Runnable> {
        // receiver is ignored; the controller's orders are read when the Runnable runs, not when
        // the Single is built.
        return Single.fromCallable { Runnable { this.onOrdersReady(OrderController.getInstance().orders) } }
    }

    override fun setEventListener(listener: OrdersHistoryView.OrdersHistoryListener) {
        this.listener = listener
    }

    override fun attachView(view: OrdersHistoryDetailsView) {
        this.detailsView = view
    }

    override fun setupTopBar(view: TopBarView, callback: VoidCallback?) {
        detailsView.setupTopBar(view, callback, string(R.string.activity_orders_history_title_list_view))
    }

    override fun setOrdersFilter(ordersFilter: OrdersHistoryScreen) {
        this.ordersFilter = ordersFilter
    }

    override fun getOrdersFilter(): OrdersHistoryScreen = ordersFilter

    override fun setRefreshing(b: Boolean) {
        refreshing = b
    }

    /**
     * True when either filter differs from its default of 0.
     */
    override fun isSearchActive(): Boolean = stateTab != 0 || ownerChip != 0

    override fun getAnalytics(): analytics.AnalyticsTracker = analyticsProvider

    /**
     * The list loads from the server (or the manager's cache); a screen opened on one order's
     * detail draws that order at once.
     */
    override fun start() {
        // If no item is selected, the list is forced even when another screen was requested.
        // Example: with filter ORDER_CHAT and a selected item, the chat is drawn without loading
        // anything.
        if (ordersFilter == OrdersHistoryScreen.ORDERS_LIST || ordersHistoryProvider.selectedItem == null) {
            ordersFilter = OrdersHistoryScreen.ORDERS_LIST
            loadOrders()
        } else {
            showCurrentScreen()
        }
    }

    private fun loadOrders() {
        // A pull-to-refresh shows its own indicator, so the progress bar is skipped.
        if (!refreshing) showLoading()
        // The provider's page Single carries no element type, so it is cast before subscribing.
        @Suppress("UNCHECKED_CAST")
        bind((ordersHistoryProvider.loadHistoryPage() as Single<List<*>>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(pageSuccessRef, pageFailureRef))
    }

    private fun onHistoryPageLoaded(history: List<*>) {
        // Elements that are not OrdersHistoryItem are dropped.
        orders = history.filterIsInstance<OrdersHistoryItem>()
        refreshing = false
        hideLoading()
        // The list is redrawn only if it is still the current screen; if the user has opened
        // another screen, the new page is stored but not drawn.
        if (ordersFilter == OrdersHistoryScreen.ORDERS_LIST) showCurrentScreen()
    }

    private fun onHistoryPageFailed(th: Throwable) {
        AppLogger.getInstance().logHandledException(th)
        refreshing = false
        hideLoading()
        // The snackbar action calls loadOrders again; refreshing is false by then, so the progress
        // bar shows.
        detailsView.showSnackbar(string(R.string.family_payments_data_load_failure_msg), string(R.string.favorite_address_sync_repeat)) { loadOrders() }
    }

    /**
     * Draws the screen of the current filter (the activity calls it after each filter change).
     */
    override fun showCurrentScreen() {
        val item = ordersHistoryProvider.selectedItem
        // Falling back to the list when no item is selected means the non-null assertions below
        // are reached only with a selected item.
        if (item == null && ordersFilter != OrdersHistoryScreen.ORDERS_LIST) {
            ordersFilter = OrdersHistoryScreen.ORDERS_LIST
        }
        when (ordersFilter) {
            OrdersHistoryScreen.ORDERS_LIST -> showList()
            OrdersHistoryScreen.ORDER_DETAIL -> showDetail(item!!)
            OrdersHistoryScreen.ORDER_TRACK -> detailsView.showOrderTrack(item!!)
            OrdersHistoryScreen.ORDER_CHAT -> detailsView.showOrderChat(item!!)
            OrdersHistoryScreen.ORDER_CHAT_MAP -> detailsView.showOrderChatMap(item!!)
            OrdersHistoryScreen.ORDER_FEEDBACK -> showFeedback(item!!)
            OrdersHistoryScreen.ORDER_COMMENT -> detailsView.showOrderComment(item!!)
        }
    }

    private fun showList() {
        detailsView.setTopBarTitle(string(R.string.activity_orders_history_title_list_view), null)
        // Resetting the provider cache before loadOrders makes the refresh fetch a fresh page.
        detailsView.setRefreshHandler { refreshing = true; ordersHistoryProvider.resetCache(); loadOrders() }
        // Tab and chip changes store the new value and rebuild the whole list through showList,
        // which registers these handlers again.
        detailsView.setupStateFilterTabs { tab -> stateTab = tab; showList() }
        detailsView.setupFilterTabs(clientInfoProvider.hasFamilyAccounts()) { chip -> ownerChip = chip; detailsView.selectFilter(chip); showList() }
        val shown = filteredOrders()
        // The click handler captures this filtered snapshot, so a position indexes shown rather
        // than orders; positions out of range are ignored.
        detailsView.setupOrdersAdapter { position -> shown.getOrNull(position)?.let { openDetail(it) } }
        if (shown.isEmpty()) detailsView.showEmptyHistory() else detailsView.hideEmptyHistory()
        detailsView.setOrderItems(ArrayList(shown))
    }

    /** Tab 0 keeps the finished orders, tab 1 the canceled ones; chip 1 the owner's, chip 2 the members'. */
    private fun filteredOrders(): List<OrdersHistoryItem> = orders.filter { order ->
        (if (stateTab == 1) order.isAborted else !order.isAborted) &&
            when (ownerChip) {
                // Example: stateTab 1 with ownerChip 2 keeps only canceled orders that are
                // family-member orders; chip 0, or any other value, keeps orders of every owner.
                1 -> order.isFamilyOwnerOrder
                2 -> order.isFamilyMemberOrder
                else -> true
            }
    }

    private fun openDetail(item: OrdersHistoryItem) {
        // The item is stored in the provider because showCurrentScreen reads the selection from
        // there.
        ordersHistoryProvider.setSelectedItem(item)
        ordersFilter = OrdersHistoryScreen.ORDER_DETAIL
        showCurrentScreen()
    }

    private fun showDetail(item: OrdersHistoryItem) {
        // details may be null; the transporter-info action is offered only when it has non-empty
        // driver or partner info.
        val details = item.historyItemDetails
        // The lambdas navigate by setting ordersFilter and redrawing. Feedback is offered only
        // when address input is allowed and the order has no feedback yet.
        detailsView.setupItemState(
            item,
            { ordersFilter = OrdersHistoryScreen.ORDER_TRACK; showCurrentScreen() },
            { ordersFilter = OrdersHistoryScreen.ORDERS_LIST; showCurrentScreen() },
            ordersHistoryProvider.isAddressInputAllowed() && item.feedback == null,
            !refreshing,
            { ordersFilter = OrdersHistoryScreen.ORDER_FEEDBACK; showCurrentScreen() },
            { _ -> listener?.onOpenMediaViewer(null, false, null) },
            { repeatOrder(item, false) },
            { listener?.showOrderOptions(item) },
            { refreshing = true; showCurrentScreen() },
            ordersHistoryProvider.isCrewTypeUnset(),
            item.isFinished,
            item.isFinished,
            { onAgreementLoadRequested(item) },
            details != null && (!details.driverInfo.isNullOrEmpty() || !details.partnerInfo.isNullOrEmpty()),
            { detailsView.setTransporterInfo(details?.driverInfo, details?.partnerInfo, listener?.getRootView()) }
        )
        // A detail refresh sets refreshing before redrawing, so that one setupItemState call gets
        // false for its flag; clearing it here keeps later draws normal.
        refreshing = false
    }

    private fun showFeedback(item: OrdersHistoryItem) {
        // The comment action moves to ORDER_COMMENT, and send goes through sendFeedback.
        detailsView.setupItemActions(
            item,
            { ordersFilter = OrdersHistoryScreen.ORDER_COMMENT; showCurrentScreen() },
            { sendFeedback() },
            { listener?.onOpenMediaViewer(null, false, null) },
            { path -> listener?.onOpenMediaViewer(path, false, null) }
        )
    }

    /**
     * Sends the feedback of the edited order (also the activity's retry after a failed send).
     */
    override fun sendFeedback() {
        // Marks the feedback as sent and hides the sending indicator as soon as applyBonusOptions
        // returns, then goes back to the order's detail.
        val item = detailsView.editedHistoryItem
        listener?.showFeedbackSending()
        ordersHistoryProvider.applyBonusOptions(item)
        detailsView.setFeedbackWasSent(true)
        listener?.hideFeedbackSending()
        ordersFilter = OrdersHistoryScreen.ORDER_DETAIL
        showCurrentScreen()
    }

    /** With a filter active, back from an order's detail shows the "nothing found" state. */
    override fun showEmptyOrders() {
        detailsView.showEmptyHistory()
    }

    override fun clearSearch() {
        stateTab = 0
        ownerChip = 0
        // Resets both filters and disposes everything held in disposables; it does not redraw the
        // list.
        disposables.clear()
    }

    override fun showLoading() {
        detailsView.setProgressVisible(true, true)
    }

    override fun hideLoading() {
        detailsView.setProgressVisible(false, false)
    }

    /** Loads and stores the order's agreement, then opens the agreement screen, which renders it. */
    private fun onAgreementLoadRequested(item: OrdersHistoryItem) {
        // The agreement screen opens after the download both on success and on failure; a failure
        // is only logged.
        disposables.add(OrderController.getInstance().downloadAgreement(item.orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ openAgreement() }, { AppLogger.getInstance().logException(it); openAgreement() }))
    }

    private fun openAgreement() {
        // Without a root view the activity is not started, but stopAgreementDownload still runs.
        listener?.getRootView()?.context?.let { AgreementActivity.start(it) }
        onAgreementOpened()
    }

    private fun onAgreementOpened() {
        detailsView.stopAgreementDownload()
    }

    /**
     * The order's addresses (reversed for "there and back") become the new order's route, and the
     * listener leaves for the order screen.
     */
    private fun repeatOrder(item: OrdersHistoryItem, reversed: Boolean) {
        // A null address list gives an empty route; each address is converted by the history
        // provider.
        val addresses = item.addresses.orEmpty().map { ordersHistoryProvider.convertAddress(it) }
        orderProvider.setSavedAddresses(if (reversed) addresses.reversed() else addresses)
        // The addresses are saved first and then restored into the order, in that order.
        orderProvider.restoreSavedAddresses()
        listener?.openMainScreen()
    }

    override fun getOrderOptionsListener(): OrderHistoryOptionsDialog.OrderOptionsListener =
        object : OrderHistoryOptionsDialog.OrderOptionsListener {
            override fun onRepeatReverse(item: OrdersHistoryItem?) {
                item?.let { repeatOrder(it, true) }
            }

            override fun onInsertDeparture(item: OrdersHistoryItem?) {
                // The main screen opens even when the item or its departure address is null.
                item?.departureAddress?.let { orderProvider.setDepartureAddress(ordersHistoryProvider.convertAddress(it)) }
                listener?.openMainScreen()
            }

            override fun onInsertArrival(item: OrdersHistoryItem?) {
                // The arrival address goes into address slot 1 of the order.
                item?.arrivalAddress?.let { orderProvider.setAddress(1, ordersHistoryProvider.convertAddress(it)) }
                listener?.openMainScreen()
            }

            override fun onDeleteOrder(item: OrdersHistoryItem?) {
                if (item == null) return
                // On success the item is removed from the local page and the list is shown without
                // reloading; errors are only logged.
                bind(ordersHistoryProvider.deleteOrderFromHistoryAsync(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ orders = orders - item; ordersFilter = OrdersHistoryScreen.ORDERS_LIST; showCurrentScreen() }, errorLogRef))
            }

            override fun onDriverCall(item: OrdersHistoryItem?) {
                // The call is placed only with a non-empty phone and an available context;
                // otherwise nothing happens.
                val phone = item?.assignedCrew?.driverPhone
                val context = listener?.getRootView()?.context
                if (!phone.isNullOrEmpty() && context != null) {
                    app.util3.UrlLauncher.openCallto(context, "tel:$phone", loggingProvider)
                }
            }

            override fun onViewChat(item: OrdersHistoryItem?) {
                // A null item keeps the previous selection; with no selection at all,
                // showCurrentScreen falls back to the list.
                item?.let { ordersHistoryProvider.setSelectedItem(it) }
                ordersFilter = OrdersHistoryScreen.ORDER_CHAT
                showCurrentScreen()
            }

            override fun onFiscalOperations(item: OrdersHistoryItem?) {
                // The chosen fiscal operation's URL is opened only when it is non-empty and a
                // context exists.
                listener?.onItemAction(item, object : app.orderhistory2.FiscalOptionsDialog.OptionSelectListener {
                    override fun onOptionSelected(fiscalOperation: com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation) {
                        val context = listener?.getRootView()?.context
                        val url = fiscalOperation.url
                        if (context != null && !url.isNullOrEmpty()) {
                            app.util3.UrlLauncher.openResolvableIntent(context, url, loggingProvider)
                        }
                    }
                })
            }
        }

    /**
     * Resolves a string resource through the application instance.
     */
    private fun string(id: Int): String = TaxophoneApplication.instance().getString(id)
}
