package com.zenrenix.taxophone.ui.orders_history

import android.graphics.Bitmap

import app.reactive.Single
import app.reactive.SingleSource
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import app.log.AppLogger
import app.order.OrderController

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse

class OrdersHistoryPresenter(isHistory: Boolean) : LifecyclePresenter<OrdersHistoryContract.View>(),
    OrdersHistoryContract.Presenter {

    private var isHistory = false
    private val history: HistoryOrderFlow<*> = HistoryOrderFlow<Any>()
    private val agreement: AgreementOrderFlow<*> = AgreementOrderFlow<Any>()
    private val addressPreloadFlow: AddressPreloadFlow = AddressPreloadFlow()

    /**
     * Each handler is stored once as a property, so every registration passes the same function
     * object.
     */
    private val agreementSuccessRef = this::onAgreementLoadSuccess
    private val agreementFailureRef = this::onAgreementLoadFailure
    private val detailsSuccessRef = this::onHistoryDetailLoadSuccess
    private val detailsFailureRef = this::onHistoryDetailLoadFailure
    private val historySuccessRef = this::onOrdersHistoryLoadSuccess
    private val historyFailureRef = this::onOrdersHistoryLoadFailure
    private val errorLogRef: (Throwable) -> Unit = AppLogger::logHandledException
    private val connectFailureRef = this::onConnectClientAndDriverFailure
    private val historyStartRef: (List<*>) -> Unit = {
        this.view.setOrdersList(it)
    }

    init {
        this.isHistory = isHistory
    }

    override fun onCreate(view: OrdersHistoryContract.View) {
        super.onCreate(view)

        this.history.setSuccessCallback(this.historySuccessRef)
        this.history.setErrorCallback(this.historyFailureRef)
        this.agreement.setSuccessCallback(this.agreementSuccessRef)
        this.agreement.setErrorCallback(this.agreementFailureRef)
        this.history.setSuccessCallback(this.historyStartRef)
        this.agreement.setSuccessCallback(this.detailsSuccessRef)
        this.agreement.setErrorCallback(this.detailsFailureRef)
    }

    override fun onStart() {
        super.onStart()

        val orderController = OrderController.getInstance()
        // Every address update triggers an agreement refresh. switchMap drops the pass for an
        // older update when a newer one arrives.
        this.bind(orderController.updateAddressFlow.switchMap<Stateful<Any>, Unit>(this::refreshAgreement))

        // The spinner is shown on subscribe and cleared on both success and error, so it never
        // stays on after the agreement load settles.
        this.bind(this.agreement.onSuccess().doOnSubscribe {
            this.view.setLoading(true)
        }
        .doOnSuccess {
            this.view.setLoading(false)
        }
        .doOnError {
            this.view.setLoading(false)
        })
        // Loading shows on the first preload emission and is cleared on cancel or completion.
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

        // Crew info comes from the cache. The incoming order state is ignored. If nothing is
        // emitted, the order state flow is read again as a fallback.
        this.bind(orderController.getOrderStateFlow(this.addressPreloadFlow, false)
        .flatMap(this::getCrewFromCache))
        .switchIfEmpty(orderController.getOrderStateFlow(this.addressPreloadFlow, false))
        .subscribe(
            Consumer(this.view::setCrewInfo),
            Consumer(this.errorLogRef)
        )

        // Started last, after every consumer above is bound.
        this.addressPreloadFlow.start()
    }

    override fun onStop() {
        super.onStop()

        OrderController.getInstance().stopAllListen(true)
        this.view.stopCarTracker()
    }

    private fun onAgreementLoadSuccess(bitmap: Bitmap) {
        this.view.showAgreement(bitmap)
    }

    private fun onAgreementLoadFailure(th: Throwable) {
        AppLogger.logHandledException(th)
        this.view.showAgreement(null)
    }

    private fun onHistoryDetailLoadSuccess(data: CrewInfo) {
        this.view.setCrewInfo(data)

        // The pre-order frame applies only to active orders, never to history, and only to future
        // pre-orders. The lifecycle check prevents touching the view after it has stopped.
        if (
            !this.isHistory &&
            data.state === CrewInfo.State.PRE_ORDER_FUTURE &&
            this.lifecycleActive
        ) {
            this.view.setPreOrderFrameVisibility(true)
        }
    }

    /**
     * The argument is ignored; the cached crew info is returned regardless of order state.
     */
    private fun getCrewFromCache(data: OrderForStateResponse): Single<*> {
        return OrderController.getInstance().getCrewInfoCache()
    }

    private fun onHistoryDetailLoadFailure(th: Throwable) {
    }

    override fun viewIsReady() {
        this.bind(this.agreement.start())

        if (this.isHistory) {
            this.bind(this.history.start())
        } else {
            // startWith(Unit) loads the list once at once, then again on every list update.
            // switchMap discards a reload that a newer update supersedes.
            this.bind(OrderController.getInstance()
                                     .getOrderListUpdatedFlow()
                                     .startWith(Unit)
                                     .switchMap<Any>(this::historyStart)
                         .subscribe(Consumer(Runnable::run)))

            this.bind(OrderController.getInstance().getCrewInfoFlow())
            .doOnSubscribe {
                this.view.setLoading(true)
                // Any previous order number is cleared while crew info loads.
                this.view.showOrderNumber(null, "")
            }
            .subscribe(
                Consumer(this.view::setCrewInfo),
                Consumer(this.errorLogRef)
            )
        }
    }

    override fun onViewSubscribeOut() {
        this.bind(this.addressPreloadFlow.start())
    }

    private fun onOrdersHistoryLoadSuccess(history: List<*>) {
        this.view.setOrdersList(history)
        this.view.setLoading(false)
    }

    private fun onOrdersHistoryLoadFailure(th: Throwable) {
        AppLogger.logHandledException(th)
        this.view.setLoading(false)
    }

    /**
     * The repeat limit is reset, and preloading restarts only after the repeat flow completes.
     */
    private fun onConnectClientAndDriverFailure(th: Throwable) {
        AppLogger.logHandledException(th)
        Application.toastLong("AddresPreload failure reset")

        this.addressPreloadFlow.resetMaxRepeatCount()
        this.bind(this.addressPreloadFlow.repeatRequestsFlow
        .doOnComplete {
            this.addressPreloadFlow.start()
        }
        .subscribe())
    }

    override fun closeDetailInfoDrawer() {
        if (!this.view.isDetailInfoDrawerOpen) return

        this.view.closeDrawer(true)
    }

    /**
     * Only the known controller message is localized. An empty string stays empty, and any other
     * text passes through unchanged.
     */
    private fun getLocalizedString(str: String): String {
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
     * Used only for its side effect; the receiver is returned unchanged.
     */
    private fun refreshAgreement(receiver: Stateful<*>): Stateful<*> {
        OrderController.getInstance()
                       .loadFlowActions()
                       .doOnSubscribe {
                           agreement.refresh()
                       }
                   .subscribe(Consumer(Runnable::run), Consumer(AppLogger::logHandledException))
        return receiver
    }

    private fun <T> historyStart(receiver: T): SingleSource<*> {
        return Single.fromCallable(this::onOrdersReady)
    }

}
