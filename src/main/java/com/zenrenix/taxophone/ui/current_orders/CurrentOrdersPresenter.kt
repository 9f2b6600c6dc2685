/*
 * Runs a screen that lists the user's current orders and bundles, and starts a new order or bundle
 * from it. A screen object is attached with setView or attachView, initialize wires the tabs and
 * adapter click handlers, and loadData or reloadOrders starts the load for whichever tab
 * currentTab points at. Loads run as RxJava streams on io threads, retry while the callback allows
 * it, and deliver on the main thread, where results are sorted, stored in orders or bundles and
 * pushed to the view. Clicks stop running loads, reset shared provider state and then ask the
 * callback to navigate and finish. Non-null disposables act as guards against starting a second
 * load, and release disposes all of them.
 */
package com.zenrenix.taxophone.ui.current_orders

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.client.ClientInfoRepository
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import crewtypes.CrewTypeManager
import app.util3.DateUtils2
import app.departure.DepartureTimeManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import app.log.AppLogger
import app.order.OrderController as OrderManager
import currentorders.CurrentOrdersTab
import currentorders.CurrentOrdersView
import appstate.PaymentManager
import requirements.RequirementsRepository
import app.routes.RouteRepository
import app.startup.SessionDataLoader
import settings2.JaldaToRepository
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The Context is used only for strings and colours. The init block injects every lateinit
 * provider, so they are set before any other member runs.
 */
class CurrentOrdersPresenter(private val context: Context) {

    /** What the screen does when the list leads elsewhere (implemented by CurrentOrdersActivity). */
    interface CurrentOrdersCallback {
        fun openMainMenu()
        fun openSelectCrewScreen()
        fun openBundlesStatusScreen()
        fun openFinishOrder()
        /** Asked after each failed list load: true retries it 3 s later. */
        fun onError(e: Throwable?): Boolean
        /**
         * Each navigation request in this presenter is followed by this call, after the navigation
         * method has been called.
         */
        fun onFinish()
    }

    /**
     * Filled by injectDependencies from init. Reading any of these before injection throws,
     * because they are lateinit.
     */
    @Inject
    lateinit var spTransportProvider: JaldaToRepository
    @Inject
    lateinit var crewTypesProvider: CrewTypeManager
    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository
    @Inject
    lateinit var orderProvider: OrderManager
    @Inject
    lateinit var loggingProvider: AppLogger
    @Inject
    lateinit var timeProvider: DepartureTimeManager
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var requirementsProvider: RequirementsRepository
    @Inject
    lateinit var applicationProvider: SessionDataLoader
    @Inject
    lateinit var routesProvider: RouteRepository
    /**
     * Drives refreshCurrentTab, the action button and isCreateButtonVisible. It starts on ORDERS
     * and changes only through setDisplayType.
     */
    private var currentTab = CurrentOrdersTab.ORDERS
    /**
     * Holds the last order emission, sorted by orderComparer. getOrdersForChip and getLatestOrder
     * read from it, and a failed load clears it.
     */
    private val orders = arrayListOf<Order>()
    /**
     * Must be set through setView or attachView before initialize, loadData or any click or load
     * callback runs, otherwise access throws.
     */
    private lateinit var view: CurrentOrdersView
    private val bundles = arrayListOf<OrderBundle?>()
    private var listener: CurrentOrdersCallback? = null

    /**
     * While one of these is non-null, loadOrders and loadBundles return early. A successful load
     * leaves the field set, so a later refresh does nothing until a dispose call or a failure
     * handler clears it.
     */
    private var orderLoadDisposable: io.reactivex.disposables.Disposable? = null
    private var bundleLoadDisposable: io.reactivex.disposables.Disposable? = null
    private var bundleDetailsDisposable: io.reactivex.disposables.Disposable? = null

    /**
     * Runs on the main thread with the orders of one bundle. It switches to destinations mode,
     * makes the first order current when the list has any, and navigates even when the list is
     * null or empty.
     */
    private val bundleDetailsLoadedAction: (List<JaldaToOrder>?) -> Unit = { _jaldaToOrders ->
        spTransportProvider.setUseDestinations(true)
        spTransportProvider.setFlagSet(false)
        if (!_jaldaToOrders.isNullOrEmpty()) {
            spTransportProvider.setCurrentOrder(_jaldaToOrders[0])
        }
        listener?.openBundlesStatusScreen()
        listener?.onFinish()
    }

    /**
     * Shows a dialog with no action attached and logs the error; no navigation happens.
     */
    private val bundleDetailsLoadErrorAction: (Throwable) -> Unit = {
        view.showConfirmDialog(
            context.getString(R.string.dialog_about_unable_to_cancel_order_title),
            context.getString(R.string.user_photo_select_dialog_negative),
            null
        )
        loggingProvider.logException(it)
    }

    // Starts creating a bundle or an order, depending on the tab selected at click time
    private val onActionButtonClick: () -> Unit = {
        if (currentTab == CurrentOrdersTab.BUNDLES) {
            openNewBundleScreen()
        } else if (currentTab == CurrentOrdersTab.ORDERS) {
            openNewOrderScreen()
        }
    }

    /**
     * Stops both list loads first, so no late emission replaces data while navigating away. The
     * index is checked against the view's current bundles; an out-of-range or null list only
     * leaves the buttons and action state changed.
     */
    private val onBundleClickHandler: (Int) -> Unit = { index ->
        disposeBundleLoad()
        disposeOrderLoad()
        view.apply {
            setButtonsEnabled(true, true)
            setActionButtonState(false)
            val currentBundles = currentBundles
            if (currentBundles != null) {
                if (index >= 0 && index < currentBundles.size) {
                    val order = currentBundles[index] as OrderBundle
                    openBundleDetails(order)
                }
            }
        }
    }

    /**
     * Accepts only chip ids 0 to 2, the same ids getOrdersForChip handles. Selection and list
     * refresh are posted 100 ms later on the calling thread's looper, so the caller must be on a
     * looper thread or the !! throws.
     */
    private val onChipSelectedListener: (Int) -> Unit = { chipId ->
        if (chipId >= 0 && chipId <= 2) {
            val handler = Handler(Looper.myLooper()!!)
            handler.postDelayed({
                view.selectChip(chipId)
                view.setOrdersAdapterContent(getOrdersForChip(chipId))
            }, 100)
        }
    }

    /**
     * Position 0 styles the titles for bundles and position 1 for orders. Any other position still
     * disables the action button and refreshes the current tab. Reading allTabs[0] and allTabs[1]
     * needs at least two tabs.
     */
    private val onTabSelected = object : TabLayout.OnTabSelectedListener {
        override fun onTabUnselected(tab: TabLayout.Tab?) {}

        override fun onTabSelected(tab: TabLayout.Tab?) {
            view.dismissSnackbar()
            val tabsView = tab!!.position
            val allTabs = view.allTabs
            if (tabsView <= allTabs.size) {
                val first = (allTabs[0] as View).findViewById<TextView>(R.id.tab_title)
                val second = (allTabs[1] as View).findViewById<TextView>(R.id.tab_title)
                if (tabsView == 0) {
                    applyBundlesTabState(first!!, second!!)
                } else if (tabsView == 1) {
                    applyOrdersTabState(first!!, second!!)
                }
                view.setActionButtonState(false)
                // Runs after applyBundlesTabState or applyOrdersTabState has called
                // setDisplayType, so it loads the tab that was just selected.
                refreshCurrentTab()
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }

    /**
     * Stops both list loads, then opens the order by its type. Types other than CREATED and
     * UNCREATED, and indexes out of range, open nothing.
     */
    private val onOrderClickHandler: (Int) -> Unit = { index ->
        disposeBundleLoad()
        disposeOrderLoad()
        view.apply {
            setButtonsEnabled(true, true)
            setActionButtonState(false)
            val currentOrders = currentOrders
            if (index >= 0 && index < currentOrders.size) {
                val order = currentOrders[index] as Order
                when (order.type) {
                    Order.OrderType.CREATED -> openCreatedOrder(order)
                    Order.OrderType.UNCREATED -> openUncreatedOrder()
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Sorts ascending by sourceTime read as yyyyMMddHHmmss, then by orderId. A null order or null
     * sourceTime counts as the current time. Two orders with equal times and ids 7 and 9 compare
     * as -1, so 7 comes first. A new formatter on each call keeps SimpleDateFormat state out of
     * the shared comparator.
     */
    private val orderComparer = Comparator<CreatedOrder?> { order1, order2 ->
        val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)

        try {
            val firstSourceTime = if (order1 != null && order1.sourceTime != null) {
                formatter.parse(order1.sourceTime!!)
            } else {
                Date()
            }
            val secondSourceTime = if (order2 != null && order2.sourceTime != null) {
                formatter.parse(order2.sourceTime!!)
            } else {
                Date()
            }

            if (firstSourceTime != null && secondSourceTime != null) {
                val compare = java.lang.Long.compare(firstSourceTime.time, secondSourceTime.time)
                if (compare != 0) {
                    return@Comparator compare
                } else if (order1 != null && order2 != null) {
                    return@Comparator java.lang.Long.compare(order1.orderId, order2.orderId)
                }
            }
        } catch (exception: Throwable) {
            // On a parse failure the pair is logged and falls through to 0, so it counts as equal.
            AppLogger.getInstance().logException(exception)
        }

        return@Comparator 0
    }

    /**
     * Sorts ascending by startTime parsed with DateUtils2.parseIsoDateTime, compared in whole
     * seconds, then by id. Times of 1500 ms and 1999 ms both give 1, so they tie and the lower id
     * comes first. A missing start time counts as now, and a null parse result gives 0.
     */
    private val bundleComparer = Comparator<OrderBundle?> { bundle1, bundle2 ->
        try {
            val firstDate = if (bundle1 != null && !bundle1.startTime.isNullOrEmpty()) {
                DateUtils2.parseIsoDateTime(bundle1.startTime)
            } else {
                Calendar.getInstance()
            }
            val secondDate = if (bundle2 != null && !bundle2.startTime.isNullOrEmpty()) {
                DateUtils2.parseIsoDateTime(bundle2.startTime)
            } else {
                Calendar.getInstance()
            }

            if (firstDate != null && secondDate != null) {
                val compare = java.lang.Long.compare(firstDate.timeInMillis / 1000L, secondDate.timeInMillis / 1000L)
                if (compare != 0) {
                    return@Comparator compare
                } else if (bundle1 != null && bundle2 != null) {
                    return@Comparator java.lang.Long.compare(bundle1.id, bundle2.id)
                }
            }
        } catch (exception: Throwable) {
            AppLogger.getInstance().logException(exception)
        }

        return@Comparator 0
    }

    init {
        injectDependencies()
    }

    /**
     * Returns a new list on each call. Chip 0 keeps every order that is not aborted. Chip 1 keeps
     * created orders that are normal and not aborted, plus every uncreated order whatever its
     * state. Chip 2 keeps created, non-aborted family owner or member orders. An empty store or
     * any other index gives an empty list.
     */
    private fun getOrdersForChip(index: Int): List<Order> {
        val results = arrayListOf<Order>()
        if (orders.isEmpty()) {
            return results
        } else {
            when (index) {
                0 -> orders.forEach {
                    if (it.state != "aborted") {
                        results.add(it)
                    }
                }

                1 -> {
                    for (_order in orders) {
                        if (_order is CreatedOrder) {
                            if (!_order.isNormalOrder() || _order.state == "aborted") {
                                continue
                            }
                        } else if (_order !is UncreatedOrder) {
                            continue
                        }
                        results.add(_order)
                    }
                }

                2 -> for (_order2 in orders) {
                    if (_order2 is CreatedOrder && _order2.state != "aborted" && (_order2.isFamilyOwnerOrder() || _order2.isFamilyMemberOrder())) {
                        results.add(_order2)
                    }
                }

                else -> {
                }
            }

            return results
        }
    }

    /**
     * Falls back to a one-item list from findCrewType(null) when no crew types are available. It
     * returns null only when that fallback is also null.
     */
    private fun getAvailableCrewTypesList(): List<CrewType>? {
        val crewTypes = crewTypesProvider.getAvailableCrewTypes()
        if (crewTypes.isNullOrEmpty()) {
            val crewType = crewTypesProvider.findCrewType(null)
            if (crewType != null) {
                return listOf(crewType)
            }
            return null
        }
        return crewTypes
    }

    /**
     * Picks the order with the highest orderId. On equal ids the first one seen is kept, and an
     * empty store gives null.
     */
    private fun getLatestOrder(): Order? {
        var latest: Order? = null
        if (orders.isNotEmpty()) {
            for (order in orders) {
                if (order != null && (latest == null || latest.orderId < order.orderId)) {
                    latest = order
                }
            }
        }
        return latest
    }

    /**
     * When bundles are usable, the title tells bundle-only mode (no regular crew types) apart from
     * mixed mode. Otherwise the plain orders title is used.
     */
    private fun getTitle(): String {
        return context.getString(
            if (!crewTypesProvider.hasRegularCrewTypes() && spTransportProvider.canUseJaldaTo()) {
                R.string.only_bundles_title
            } else if (spTransportProvider.canUseJaldaTo()) {
                R.string.bundles_title
            } else {
                R.string.orders_activity_title
            }
        )
    }

    /**
     * Disposes the loads before resetting session, route, requirement and crew-type state, so no
     * late emission lands after the reset. It then selects bundle crew types, turns destinations
     * on and navigates to the main menu. Unlike the order path, it sends no analytics.
     */
    private fun openNewBundleScreen() {
        disposeBundleLoad()
        disposeOrderLoad()
        view.setButtonsEnabled(true, true)
        view.setActionButtonState(false)
        routesProvider.setAvailable(false)
        applicationProvider.resetSession()
        spTransportProvider.setFlagSet(true)
        crewTypesProvider.selectBundleCrewTypes()
        spTransportProvider.setUseDestinations(true)
        requirementsProvider.resetRequirements()
        crewTypesProvider.setNeedsRefresh(true)
        listener?.openMainMenu()
        listener?.onFinish()
    }

    /**
     * Resets the same shared state as the bundle path but turns bundle mode and destinations off.
     * It prefills addresses from the newest order, then navigates, and sends analytics after
     * onFinish.
     */
    private fun openNewOrderScreen() {
        disposeBundleLoad()
        disposeOrderLoad()
        view.setButtonsEnabled(true, true)
        view.setActionButtonState(false)
        // The selected crew type is read here, before resetSelection runs below. If the reset came
        // first, the delivery check would read the reset state.
        val crewType = crewTypesProvider.getSelectedCrewType()
        if (crewType != null && crewType.isDeliveryType()) {
            crewTypesProvider.setDeliverySelected(true)
        }
        routesProvider.setAvailable(false)
        applicationProvider.resetSession()
        spTransportProvider.setFlagSet(false)
        crewTypesProvider.resetSelection()
        crewTypesProvider.setBundleMode(false)
        spTransportProvider.setUseDestinations(false)
        requirementsProvider.resetRequirements()
        crewTypesProvider.setNeedsRefresh(true)
        saveOrderAddresses(getLatestOrder())
        listener?.openMainMenu()
        listener?.onFinish()
        sendNewOrderAnalytics()
    }

    /**
     * On ORDERS, when multiple orders are allowed the button shows while the order count is below
     * getMaxAddressesCount; otherwise it shows only at zero orders. With a cap of 3, a count of 2
     * shows it and a count of 3 hides it. BUNDLES always shows it.
     */
    private fun isCreateButtonVisible(): Boolean {
        return when (currentTab) {
            CurrentOrdersTab.ORDERS -> {
                val orders = orderProvider.getOrdersCount()
                val maxNumber = orderProvider.getMaxAddressesCount()
                val hasRequired = if (orderProvider.canCreateMultipleOrders()) orders >= maxNumber else orders != 0
                !hasRequired
            }

            CurrentOrdersTab.BUNDLES -> {
                true
            }
        }
    }

    /**
     * Returns false only when bundles are usable and no crew type, including the fallback, is
     * found. The list is fetched in every case.
     */
    private fun hasAvailableCrewTypes(): Boolean {
        val crewTypes = getAvailableCrewTypesList()
        var result = true
        if (canLoadBundles()) {
            if (crewTypes.isNullOrEmpty()) {
                result = false
            }
        }
        return result
    }

    private fun refreshCurrentTab() {
        when (currentTab) {
            CurrentOrdersTab.ORDERS -> loadOrders()
            CurrentOrdersTab.BUNDLES -> loadBundles()
        }
    }

    /**
     * Does nothing when bundles are not usable or a bundle load is already running. The bundle
     * map's keys become the list, and every error is offered to the callback: true resubscribes
     * after 3 s, false sends the error to onBundleLoadFailure. Each bundle gets its timezone
     * filled on io before delivery on the main thread.
     */
    private fun loadBundles() {
        if (!canLoadBundles()) {
            return
        } else if (bundleLoadDisposable != null) {
            return
        } else {
            view.hideEmptyState()
            view.setButtonsEnabled(true, true)
            bundleLoadDisposable = spTransportProvider.loadOrders().toFlowable().subscribeOn(Schedulers.io())
                .map { bundleMap -> ArrayList<OrderBundle?>(bundleMap.keys) }
                .subscribeOn(Schedulers.io())
                // Retries after 3 seconds for as long as the listener allows it
                .retryWhen { errors -> errors.flatMap { if (handleLoadError(it)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(it) } }
                .flatMap { list -> Flowable.fromIterable(list).subscribeOn(Schedulers.io()).map { fillBundleTimezone(it) }.toList().toFlowable() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onBundleLoadSuccess, ::onBundleLoadFailure)
        }
    }

    private fun canLoadBundles(): Boolean {
        return spTransportProvider.canUseJaldaTo()
    }

    /**
     * Guarded by orderLoadDisposable in the same way as bundles. observeOrders is treated as a
     * Flowable, so each emission is timezone-filled and delivered again, and it replaces the
     * stored list. Errors follow the same 3 s retry rule as bundles.
     */
    private fun loadOrders() {
        if (orderLoadDisposable != null) {
            return
        } else {
            view.hideEmptyState()
            view.setButtonsEnabled(true, true)
            orderLoadDisposable = (orderProvider.observeOrders() as Flowable<List<CreatedOrder?>>).subscribeOn(Schedulers.io())
                // Retries after 3 seconds for as long as the listener allows it
                .retryWhen { errors -> errors.flatMap { if (handleLoadError(it)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(it) } }
                .flatMap { list -> Flowable.fromIterable(list).subscribeOn(Schedulers.io()).map { fillOrderTimezone(it) }.toList().toFlowable() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onOrdersLoadSuccess, ::onOrdersLoadFailure)
        }
    }

    /**
     * Highlights the first tab title, switches to BUNDLES and stops the order stream. The
     * create-button check runs after setDisplayType, so it uses the bundles rule.
     */
    private fun applyBundlesTabState(first: TextView, second: TextView) {
        first.setTextColor(ContextCompat.getColor(context, R.color.accent))
        second.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        setDisplayType(CurrentOrdersTab.BUNDLES)
        if (isCreateButtonVisible()) {
            view.showDialog(context.getString(R.string.orders_list_new_bundle), onActionButtonClick)
        } else {
            view.refreshOrders()
        }

        disposeOrderLoad()
    }

    /**
     * Mirrors the bundles case. It also stops a pending bundle-details load, so a late result
     * cannot navigate away from the orders tab.
     */
    private fun applyOrdersTabState(first: TextView, second: TextView) {
        second.setTextColor(ContextCompat.getColor(context, R.color.accent))
        first.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        setDisplayType(CurrentOrdersTab.ORDERS)

        if (isCreateButtonVisible()) {
            view.showDialog(context.getString(R.string.orders_list_new_order), onActionButtonClick)
        } else {
            view.refreshOrders()
        }

        disposeBundleLoad()
        disposeBundleDetailsLoad()
    }

    /**
     * Acts only on created orders that have addresses. Null and empty addresses are dropped. If
     * every address is dropped, an empty list is still saved and restored.
     */
    private fun saveOrderAddresses(order: Order?) {
        if (order is CreatedOrder) {
            val orderAddresses = order.addresses
            if (!orderAddresses.isNullOrEmpty()) {
                val beforeCreating = ArrayList<AddressBeforeCreating>()
                for (i in orderAddresses!!) {
                    val afterCreating = i
                    if (afterCreating != null && !afterCreating.isEmptyAddress()) {
                        beforeCreating.add(AddressBeforeCreating(afterCreating))
                    }
                }
                orderProvider.setSavedAddresses(beforeCreating)
                orderProvider.restoreSavedAddresses()
            }
        }
    }

    /**
     * Sorts the received list in place, so the view and bundles share the sorted order. The load
     * disposable stays set.
     */
    private fun onBundleLoadSuccess(data: List<OrderBundle?>) {
        Collections.sort(data, bundleComparer)
        bundles.clear()
        bundles.addAll(data)
        view.apply {
            setButtonsEnabled(false, false)
            setBundlesAdapterContent(data)
            updateTabs(false, null)
            hideEmptyState()
            setActionButtonState(true)
        }
    }

    /**
     * Clears the guard first, so loadBundles from the retry dialog or a tab switch can start
     * again.
     */
    private fun onBundleLoadFailure(exception: Throwable) {
        bundleLoadDisposable = null
        bundles.clear()
        view.apply {
            setButtonsEnabled(false, false)
            setOrdersAdapterContent(emptyList())
            updateTabs(false, null)
            showError(context.getString(R.string.bundles_history_empty))
            setActionButtonState(true)
            showConfirmDialog(context.getString(R.string.family_payments_data_load_failure_msg), context.getString(R.string.favorite_address_sync_repeat)) {
                loadBundles()
            }
            loggingProvider.logException(exception)
        }
    }

    /**
     * Each emission is sorted, replaces the stored orders and is shown filtered by the view's
     * currently selected chip. Analytics is sent on every emission.
     */
    private fun onOrdersLoadSuccess(data: List<CreatedOrder?>) {
        Collections.sort(data, orderComparer)
        orders.clear()
        orders.addAll(data as List<Order>)
        // Comparing with false makes chips hidden when there is no current client or the flag is
        // null.
        val showFewOrdersContainer = clientInfoProvider.currentClient?.isFamilyAccountUseless == false
        view.apply {
            setButtonsEnabled(false, false)
            setOrdersAdapterContent(getOrdersForChip(selectedChip))
            updateTabs(showFewOrdersContainer, onChipSelectedListener)
            hideEmptyState()
            setActionButtonState(true)
        }
        sendOrdersListOpenAnalytics()
    }

    /**
     * Clears the guard first, so the retry dialog's loadOrders call is not blocked.
     */
    private fun onOrdersLoadFailure(exception: Throwable) {
        orderLoadDisposable = null
        orders.clear()
        view.apply {
            setButtonsEnabled(false, false)
            setOrdersAdapterContent(emptyList())
            updateTabs(false, null)
            showError(context.getString(R.string.orders_activity_empty_list))
            setActionButtonState(true)
            showConfirmDialog(context.getString(R.string.family_payments_data_load_failure_msg), context.getString(R.string.favorite_address_sync_repeat)) {
                loadOrders()
            }
            loggingProvider.logException(exception)
        }
    }

    /**
     * Sets the active order and resets payment, crew and requirement state before the two checks
     * run. The detail check wins over the driver check. When neither holds, the screen stays open
     * and onFinish is not called.
     */
    private fun openCreatedOrder(order: Order) {
        val provider = orderProvider
        val createdOrder = order as CreatedOrder
        provider.setActiveOrder(createdOrder.orderId, createdOrder.isCanBeCombined, createdOrder.isPartOfCombined)
        orderProvider.clearUpdatedOrder()
        orderProvider.getUncreatedOrder().setDepartureTimeNow(true)
        paymentProvider.resetOptions()
        crewTypesProvider.setNeedsRefresh(true)
        requirementsProvider.resetRequirements()
        sendOrderOpenAnalytics()
        if (orderProvider.canOpenOrderDetail()) {
            spTransportProvider.setUseDestinations(false)
            crewTypesProvider.resetSelection()
            orderProvider.setOpenedFromList(true)
            listener?.openSelectCrewScreen()
            listener?.onFinish()
        } else if (orderProvider.isDriverAssigned()) {
            spTransportProvider.setUseDestinations(false)
            crewTypesProvider.resetSelection()
            listener?.openFinishOrder()
            listener?.onFinish()
        }
    }

    /**
     * Restores the template and clears the active order before reading the uncreated order. State
     * "new" goes to the main menu, any other state to crew selection marked as opened from the
     * list. A null uncreated order navigates nowhere.
     */
    private fun openUncreatedOrder() {
        orderProvider.restoreOrderTemplate()
        orderProvider.clearActiveOrder()
        crewTypesProvider.setNeedsRefresh(true)
        requirementsProvider.resetRequirements()

        orderProvider.clearUpdatedOrder()
        sendUncreatedOrderAnalytics()
        orderProvider.getUncreatedOrder()?.apply {
            if (state == "new") {
                spTransportProvider.setUseDestinations(false)
                crewTypesProvider.resetSelection()
                listener?.openMainMenu()
            } else {
                spTransportProvider.setUseDestinations(false)
                crewTypesProvider.resetSelection()
                orderProvider.setOpenedFromList(true)
                listener?.openSelectCrewScreen()
            }
            listener?.onFinish()
        }
    }

    /**
     * Stores the bundle and uses its first address as the departure. The bundle's orders load only
     * when that address exists; with no addresses, or a null first one, nothing loads and nothing
     * navigates.
     */
    private fun openBundleDetails(order: OrderBundle) {
        spTransportProvider.setBundleId(order.id)
        spTransportProvider.setOrderBundle(order)
        val addresses = order.addresses
        if (addresses != null && addresses.isNotEmpty()) {
            val afterCreating = addresses[0]
            if (afterCreating != null) {
                orderProvider.setDepartureAddress(AddressBeforeCreating(afterCreating))
                bundleDetailsDisposable = (spTransportProvider.loadBundleOrders(order.id) as Single<List<JaldaToOrder>?>).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    bundleDetailsLoadedAction,
                    bundleDetailsLoadErrorAction
                )
            }
        }
    }

    /**
     * Only prior orders get a timezone, and it is recomputed on every emission.
     */
    private fun fillOrderTimezone(order: CreatedOrder?): CreatedOrder? {
        if (order != null && order.isPrior) {
            order.departureTimezone = timeProvider.getTimeZoneFromOrder(order)
        }
        return order
    }

    /**
     * Computes a timezone only when the bundle has none yet, so a value already set is kept.
     */
    private fun fillBundleTimezone(order: OrderBundle?): OrderBundle? {
        if (order != null && order.departureTimezone == null) {
            order.departureTimezone = timeProvider.getTimeZoneFromBundle(order)
        }
        return order
    }

    /**
     * With no callback set this returns false, so the first error ends the retry and reaches the
     * failure handler.
     */
    private fun handleLoadError(exception: Throwable): Boolean {
        return listener?.onError(exception) ?: false
    }

    private fun sendNewOrderAnalytics() {
        analyticsProvider.logEvent("on_new_order_from_list", Bundle())
    }

    private fun sendOrderOpenAnalytics() {
        analyticsProvider.logEvent("on_order_open_from_list", Bundle())
    }

    private fun sendOrdersListOpenAnalytics() {
        analyticsProvider.logEvent("on_orders_list_open", Bundle())
    }

    private fun sendUncreatedOrderAnalytics() {
        AnalyticsTracker.getInstance().logEvent("on_uncreated_order_open_from_list", Bundle())
    }

    /**
     * Nulling after dispose opens the re-entry guard in loadBundles; the two helpers below do the
     * same for their fields.
     */
    private fun disposeBundleLoad() {
        bundleLoadDisposable?.dispose()
        bundleLoadDisposable = null
    }

    private fun disposeBundleDetailsLoad() {
        bundleDetailsDisposable?.dispose()
        bundleDetailsDisposable = null
    }

    private fun disposeOrderLoad() {
        orderLoadDisposable?.dispose()
        orderLoadDisposable = null
    }

    fun setView(view: CurrentOrdersView) {
        this.view = view
    }

    /**
     * Needs the view set; it starts the load for the current tab.
     */
    fun loadData() {
        view.hideEmptyState()
        refreshCurrentTab()
    }

    /**
     * Disposes all three streams, so no callback touches the view or navigates once the screen is
     * gone.
     */
    fun release() {
        disposeBundleLoad()
        disposeOrderLoad()
        disposeBundleDetailsLoad()
    }

    /**
     * Reloads whichever tab is current, bundles included.
     */
    fun reloadOrders() {
        refreshCurrentTab()
    }

    fun attachView(v: CurrentOrdersView) {
        setView(v)
    }

    /**
     * Called from init; calling it again injects every field once more.
     */
    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /**
     * Needs the view set. The bundles tab is enabled only when bundles are usable and crew types
     * exist. This is where the adapters receive their click handlers.
     */
    fun initialize() {
        val titleResId = if (currentTab == CurrentOrdersTab.BUNDLES) R.string.orders_list_new_bundle else R.string.orders_list_new_order
        val buttonActionText = context.getString(titleResId)
        val v = view
        val checkEnabled = canLoadBundles() && hasAvailableCrewTypes()
        val sp = spTransportProvider
        val op = orderProvider
        v.updateTab(checkEnabled, onTabSelected, sp.bundleCount(), op.getOrdersCount())
        if (isCreateButtonVisible()) {
            v.showDialog(buttonActionText, onActionButtonClick)
        } else {
            v.refreshOrders()
        }
        v.setupOrdersAdapter(onOrderClickHandler)
        v.setupBundlesAdapter(onBundleClickHandler)
    }

    fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    fun getOrderSource(): OrderManager {
        return orderProvider
    }

    fun getCrewTypeSource(): CrewTypeManager {
        return crewTypesProvider
    }

    fun getTopBarTitle(): String {
        return getTitle()
    }

    fun getBundlesProvider(): JaldaToRepository {
        return spTransportProvider
    }

    /**
     * Changes only the field; callers trigger a refresh themselves.
     */
    fun setDisplayType(tab: CurrentOrdersTab) {
        currentTab = tab
    }

    /**
     * Without a callback, navigation requests are skipped and load errors are never retried.
     */
    fun setCallback(listener: CurrentOrdersCallback) {
        this.listener = listener
    }

    companion object
}
