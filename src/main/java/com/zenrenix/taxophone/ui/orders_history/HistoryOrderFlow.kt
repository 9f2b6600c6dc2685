/*
 * start() runs the manager's page load on the io scheduler and calls back on the main thread. The
 * callbacks are read when the result arrives, so one set after start() still takes effect, and
 * with none set the result is dropped. Disposing the returned Disposable cancels the load, and
 * then neither callback runs.
 */
package com.zenrenix.taxophone.ui.orders_history

import app.orders.OrdersHistoryManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Loads the orders history (the manager's first page): the list goes to the success callback, a
 * failure to the error callback. A callback set again replaces the one before.
 */
class HistoryOrderFlow<T> {

    private var successCallback: ((List<*>) -> Unit)? = null
    private var errorCallback: ((Throwable) -> Unit)? = null

    fun setSuccessCallback(callback: (List<*>) -> Unit) {
        successCallback = callback
    }

    fun setErrorCallback(callback: (Throwable) -> Unit) {
        errorCallback = callback
    }

    fun start(): Disposable =
        (OrdersHistoryManager.getInstance().loadHistoryPage() as Single<*>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ successCallback?.invoke(it as List<*>) }, { errorCallback?.invoke(it) })
}
