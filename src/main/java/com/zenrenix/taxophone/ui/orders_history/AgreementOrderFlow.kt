/*
 * Each refresh() subscribes to two OrderController sources, the agreement load on the io scheduler
 * and the crew cache. Both go into one CompositeDisposable, so the next refresh or the start()
 * disposable can drop them. Results are dispatched by runtime type: deliver hands a value to the
 * first registered callback whose class matches it. The agreement outcome also goes into a
 * PublishSubject, so onSuccess() reports the next load to a caller that subscribed before it
 * finished.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.graphics.Bitmap

import app.order.OrderController
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * The order's agreement: each load (start, refresh) renders the agreement preview (a Bitmap) and
 * reads the crew of the order (a CrewInfo, from the controller's crew cache). Each result goes to
 * the success callback set for its type; a failure goes to the error callback. A callback set
 * again (for the same type) replaces the one before.
 */
class AgreementOrderFlow<T> {

    /**
     * A LinkedHashMap keeps first-registration order, and replacing a type's callback keeps its
     * place, so a broad type such as Any registered first would take every result.
     */
    private val successCallbacks = LinkedHashMap<Class<*>, (Any) -> Unit>()
    private var errorCallback: ((Throwable) -> Unit)? = null
    private val agreementResults = PublishSubject.create<Single<Bitmap>>()
    private val loading = CompositeDisposable()

    inline fun <reified R : Any> setSuccessCallback(noinline callback: (R) -> Unit) {
        putSuccessCallback(R::class.java) { callback(it as R) }
    }

    @PublishedApi
    internal fun putSuccessCallback(type: Class<*>, callback: (Any) -> Unit) {
        successCallbacks[type] = callback
    }

    fun setErrorCallback(callback: (Throwable) -> Unit) {
        errorCallback = callback
    }

    /** The outcome of the next agreement load, whichever call starts it. */
    fun onSuccess(): Single<Bitmap> = agreementResults.firstOrError().flatMap { it }

    /** Loads now; disposing the result stops the loads in progress. */
    fun start(): Disposable {
        refresh()
        return Disposables.fromAction { loading.clear() }
    }

    /** Loads again, dropping the loads still in progress. */
    fun refresh() {
        // Clearing first disposes any load still running, so a late result of an earlier refresh
        // is never delivered.
        loading.clear()
        val controller = OrderController.getInstance()
        loading.add(controller.loadAgreement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                agreementResults.onNext(Single.just(it))
                deliver(it)
            }, {
                agreementResults.onNext(Single.error(it))
                errorCallback?.invoke(it)
            }))
        // The crew cache is not moved to the io scheduler; its result meets the same deliver and
        // the same error callback.
        loading.add(controller.getCrewInfoCache()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::deliver) { errorCallback?.invoke(it) })
    }

    private fun deliver(result: Any) {
        successCallbacks.entries.firstOrNull { it.key.isInstance(result) }?.value?.invoke(result)
    }
}
