/*
 * Subclasses wire their work in onStart through the bind overloads, which put each subscription
 * into one CompositeDisposable that onStop clears. The order is onCreate, then onStart and onStop
 * any number of times.
 */
package com.zenrenix.taxophone.ui.orders_history

import app.log.AppLogger
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A presenter that follows its view's lifecycle: the view is given in onCreate, and everything
 * bound between onStart and onStop is disposed in onStop.
 */
abstract class LifecyclePresenter<V : Any> {

    /**
     * Reading it before onCreate throws UninitializedPropertyAccessException.
     */
    protected lateinit var view: V

    /** True between onStart and onStop. */
    protected var lifecycleActive = false
        private set

    protected val disposables = CompositeDisposable()

    open fun onCreate(view: V) {
        this.view = view
    }

    open fun onStart() {
        lifecycleActive = true
    }

    open fun onStop() {
        lifecycleActive = false
        // clear, not dispose, so the composite still accepts subscriptions after the next onStart.
        disposables.clear()
    }

    /**
     * Returns the same disposable, so the caller can still dispose it early.
     */
    protected fun bind(disposable: Disposable): Disposable {
        disposables.add(disposable)
        return disposable
    }

    /** Subscribes the single for its side effects until onStop; a failure is logged. */
    protected fun <T> bind(source: Single<T>): Disposable =
        bind(source.subscribe({ }, AppLogger.getInstance()::logHandledException))

    /** Subscribes the flowable for its side effects until onStop; a failure is logged. */
    protected fun <T> bind(source: Flowable<T>): Disposable =
        bind(source.subscribe({ }, AppLogger.getInstance()::logHandledException))

    /** The observable, with each later subscription to it disposed in onStop. */
    protected fun <T> bind(source: Observable<T>): Observable<T> =
        source.doOnSubscribe { disposables.add(it) }
}
