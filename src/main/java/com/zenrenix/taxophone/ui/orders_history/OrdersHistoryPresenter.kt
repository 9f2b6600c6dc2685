package com.zenrenix.taxophone.ui.orders_history

import android.graphics.Bitmap

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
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

/**
 * The orders history screen: the list (finished / canceled tabs, all / owner / member chips), one
 * order's detail and its track, chat, feedback and comment screens, drawn on the
 * OrdersHistoryDetailsView for the current filter. The injected providers come from the app graph.
 */
class OrdersHistoryPresenter(isHistory: Boolean) : OrdersHistoryView {

    private var isHistory = false

    // Set by evmevio.OrdersHistoryPresenterInjector from the app graph (AppComponent.inject).
    lateinit var mediaContentProvider: app.photos.SelectedPhotosHolder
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

    private lateinit var view: OrdersHistoryDetailsView
    private var listener: OrdersHistoryView.OrdersHistoryListener? = null
    private var ordersFilter = OrdersHistoryScreen.ORDERS_LIST
    private var refreshing = false
    private var stateTab = 0
    private var ownerChip = 0
    private var orders: List<OrdersHistoryItem> = emptyList()
    private val disposables = CompositeDisposable()

    /**
     * Each handler is stored once as a property, so every registration passes the same function
     * object.
     */
    private val historySuccessRef = this::onOrdersHistoryLoadSuccess
    private val historyFailureRef = this::onOrdersHistoryLoadFailure
    private val errorLogRef: (Throwable) -> Unit = AppLogger.getInstance()::logHandledException

    init {
        this.isHistory = isHistory
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    private fun bind(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun setEventListener(listener: OrdersHistoryView.OrdersHistoryListener) {
        this.listener = listener
    }

    override fun attachView(view: OrdersHistoryDetailsView) {
        this.view = view
    }

    override fun setupTopBar(view: TopBarView, callback: VoidCallback?) {
        this.view.setupTopBar(view, callback, string(R.string.activity_orders_history_title_list_view))
    }

    override fun setOrdersFilter(ordersFilter: OrdersHistoryScreen) {
        this.ordersFilter = ordersFilter
    }

    override fun getOrdersFilter(): OrdersHistoryScreen = ordersFilter

    override fun setRefreshing(b: Boolean) {
        refreshing = b
    }

    override fun isSearchActive(): Boolean = stateTab != 0 || ownerChip != 0

    override fun getPresenter(): analytics.AnalyticsTracker = analyticsProvider

    /**
     * The list loads from the server (or the manager's cache); a screen opened on one order's
     * detail draws that order at once.
     */
    override fun start() {
        if (ordersFilter == OrdersHistoryScreen.ORDERS_LIST || ordersHistoryProvider.selectedItem == null) {
            ordersFilter = OrdersHistoryScreen.ORDERS_LIST
            loadOrders()
        } else {
            showError()
        }
    }

    private fun loadOrders() {
        if (!refreshing) showLoading()
        @Suppress("UNCHECKED_CAST")
        bind((ordersHistoryProvider.loadHistoryPage() as Single<List<*>>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(historySuccessRef, historyFailureRef))
    }

    private fun onOrdersHistoryLoadSuccess(history: List<*>) {
        orders = history.filterIsInstance<OrdersHistoryItem>()
        refreshing = false
        hideLoading()
        if (ordersFilter == OrdersHistoryScreen.ORDERS_LIST) showError()
    }

    private fun onOrdersHistoryLoadFailure(th: Throwable) {
        AppLogger.getInstance().logHandledException(th)
        refreshing = false
        hideLoading()
        view.showSnackbar(string(R.string.family_payments_data_load_failure_msg), string(R.string.favorite_address_sync_repeat)) { loadOrders() }
    }

    /**
     * Draws the screen of the current filter (the activity calls it after each filter change).
     */
    override fun showError() {
        val item = ordersHistoryProvider.selectedItem
        if (item == null && ordersFilter != OrdersHistoryScreen.ORDERS_LIST) {
            ordersFilter = OrdersHistoryScreen.ORDERS_LIST
        }
        when (ordersFilter) {
            OrdersHistoryScreen.ORDERS_LIST -> showList()
            OrdersHistoryScreen.ORDER_DETAIL -> showDetail(item!!)
            OrdersHistoryScreen.ORDER_TRACK -> view.setSelectedItem(item!!)
            OrdersHistoryScreen.ORDER_CHAT -> view.showItemDetails(item!!)
            OrdersHistoryScreen.ORDER_CHAT_MAP -> view.showFeedbackForm(item!!)
            OrdersHistoryScreen.ORDER_FEEDBACK -> showFeedback(item!!)
            OrdersHistoryScreen.ORDER_COMMENT -> view.setEditedHistoryItem(item!!)
        }
    }

    private fun showList() {
        view.setTopBarTitle(string(R.string.activity_orders_history_title_list_view), null)
        view.setListView { refreshing = true; ordersHistoryProvider.resetCache(); loadOrders() }
        view.setupStateFilterTabs { tab -> stateTab = tab; showList() }
        view.setupFilterTabs(clientInfoProvider.hasAnyClients()) { chip -> ownerChip = chip; view.setRatingValue(chip); showList() }
        val shown = filteredOrders()
        view.setupOrdersAdapter { position -> shown.getOrNull(position)?.let { openDetail(it) } }
        if (shown.isEmpty()) view.clearFeedback() else view.hideFilters()
        view.setOrderItems(ArrayList(shown))
    }

    /** Tab 0 keeps the finished orders, tab 1 the canceled ones; chip 1 the owner's, chip 2 the members'. */
    private fun filteredOrders(): List<OrdersHistoryItem> = orders.filter { order ->
        (if (stateTab == 1) order.isAborted else !order.isAborted) &&
            when (ownerChip) {
                1 -> order.isFamilyOwnerOrder
                2 -> order.isFamilyMemberOrder
                else -> true
            }
    }

    private fun openDetail(item: OrdersHistoryItem) {
        ordersHistoryProvider.setSelectedItem(item)
        ordersFilter = OrdersHistoryScreen.ORDER_DETAIL
        showError()
    }

    private fun showDetail(item: OrdersHistoryItem) {
        val details = item.historyItemDetails
        view.setupItemState(
            item,
            { ordersFilter = OrdersHistoryScreen.ORDER_TRACK; showError() },
            { ordersFilter = OrdersHistoryScreen.ORDERS_LIST; showError() },
            ordersHistoryProvider.canRateOrder() && item.feedback == null,
            !refreshing,
            { ordersFilter = OrdersHistoryScreen.ORDER_FEEDBACK; showError() },
            { _ -> listener?.onOpenMediaViewer(null, false, null) },
            { repeatOrder(item, false) },
            { listener?.onItemClick(item) },
            { refreshing = true; showError() },
            ordersHistoryProvider.canRepeatOrder(),
            item.isFinished,
            item.isFinished,
            { onAgreementLoadRequested() },
            details != null && (!details.driverInfo.isNullOrEmpty() || !details.partnerInfo.isNullOrEmpty()),
            { view.showFeedbackResult(details?.driverInfo, details?.partnerInfo, listener?.getRootView()) }
        )
        refreshing = false
    }

    private fun showFeedback(item: OrdersHistoryItem) {
        view.setupItemActions(
            item,
            { ordersFilter = OrdersHistoryScreen.ORDER_COMMENT; showError() },
            { showOrdersList() },
            { listener?.onOpenMediaViewer(null, false, null) },
            { path -> listener?.onOpenMediaViewer(path, false, null) }
        )
    }

    /**
     * Sends the feedback of the edited order (also the activity's retry after a failed send).
     */
    override fun showOrdersList() {
        val item = view.editedHistoryItem
        listener?.onCallClick()
        ordersHistoryProvider.updateItemRating(item)
        view.setFeedbackWasSent(true)
        listener?.onRetry()
        ordersFilter = OrdersHistoryScreen.ORDER_DETAIL
        showError()
    }

    /** With a filter active, back from an order's detail shows the "nothing found" state. */
    override fun showEmptyOrders() {
        view.clearFeedback()
    }

    override fun clearSearch() {
        stateTab = 0
        ownerChip = 0
        disposables.clear()
    }

    override fun showLoading() {
        view.setFeedbackEnabled(true, true)
    }

    override fun hideLoading() {
        view.setFeedbackEnabled(false, false)
    }

    private fun onAgreementLoadRequested() {
        listener?.getRootView()?.context?.let { AgreementActivity.start(it) }
        onAgreementLoadSuccess(null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAgreementLoadSuccess(bitmap: Bitmap?) {
        view.clearComments()
    }

    /**
     * The transporter panel of the detail is closed first when it is open.
     */
    fun closeDetailInfoDrawer() {
        if (!this.view.isFeedbackEnabled()) return

        this.view.hideFeedbackForm()
    }

    /**
     * The order's addresses (reversed for "there and back") become the new order's route, and the
     * listener leaves for the order screen.
     */
    private fun repeatOrder(item: OrdersHistoryItem, reversed: Boolean) {
        val addresses = item.addresses.orEmpty().map { ordersHistoryProvider.convertAddress(it) }
        orderProvider.setSavedAddresses(if (reversed) addresses.reversed() else addresses)
        orderProvider.restoreSavedAddresses()
        listener?.onSortChanged()
    }

    override fun getOrdersAdapter(): OrderHistoryOptionsDialog.OrderOptionsListener =
        object : OrderHistoryOptionsDialog.OrderOptionsListener {
            override fun onRepeatReverse(item: OrdersHistoryItem?) {
                item?.let { repeatOrder(it, true) }
            }

            override fun onInsertDeparture(item: OrdersHistoryItem?) {
                item?.departureAddress?.let { orderProvider.setDepartureAddress(ordersHistoryProvider.convertAddress(it)) }
                listener?.onSortChanged()
            }

            override fun onInsertArrival(item: OrdersHistoryItem?) {
                item?.arrivalAddress?.let { orderProvider.setAddress(1, ordersHistoryProvider.convertAddress(it)) }
                listener?.onSortChanged()
            }

            override fun onDeleteOrder(item: OrdersHistoryItem?) {
                if (item == null) return
                bind(ordersHistoryProvider.deleteOrderFromHistoryAsync(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ orders = orders - item; ordersFilter = OrdersHistoryScreen.ORDERS_LIST; showError() }, errorLogRef))
            }

            override fun onDriverCall(item: OrdersHistoryItem?) {
                val phone = item?.assignedCrew?.driverPhone
                val context = listener?.getRootView()?.context
                if (!phone.isNullOrEmpty() && context != null) {
                    app.util3.UrlLauncher.openCallto(context, "tel:$phone", loggingProvider)
                }
            }

            override fun onViewChat(item: OrdersHistoryItem?) {
                item?.let { ordersHistoryProvider.setSelectedItem(it) }
                ordersFilter = OrdersHistoryScreen.ORDER_CHAT
                showError()
            }

            override fun onFiscalOperations(item: OrdersHistoryItem?) {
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

    private fun string(id: Int): String = TaxophoneApplication.instance().getString(id)
}
