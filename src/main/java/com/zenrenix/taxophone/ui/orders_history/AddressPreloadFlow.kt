/*
 * Emits preload ticks into one PublishSubject that callers read through requests, so any number of
 * subscribers share the ticks of whichever start() is running. repeatCount is shared across starts
 * and only resetMaxRepeatCount lowers it, so the three ticks are one budget for all starts
 * together rather than for each. Each hook is a single slot: calling doOnFirst or its siblings
 * again replaces the action.
 */
package com.zenrenix.taxophone.ui.orders_history

import app.log.AppLogger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Paces the preload of the order's data: start() sends one request at once and one per period
 * while repeats are left (MAX_REPEAT_COUNT in all until resetMaxRepeatCount); the order
 * controller's flows read the order on each request. The hooks see the first request of a start,
 * its cancel (dispose) and its end.
 */
class AddressPreloadFlow {

    private val requestSubject = PublishSubject.create<Long>()
    private var onFirst: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onComplete: (() -> Unit)? = null
    private var repeatCount = 0

    /** The preload requests. */
    val requests: Observable<Long>
        get() = requestSubject.hide()

    /** Waits one period, then completes: the pause before preloading again after a failure. */
    val repeatRequestsFlow: Completable
        get() = Completable.timer(REPEAT_PERIOD_SECONDS, TimeUnit.SECONDS)

    fun doOnFirst(action: () -> Unit): AddressPreloadFlow {
        onFirst = action
        return this
    }

    fun doOnCancel(action: () -> Unit): AddressPreloadFlow {
        onCancel = action
        return this
    }

    fun doOnComplete(action: () -> Unit): AddressPreloadFlow {
        onComplete = action
        return this
    }

    fun resetMaxRepeatCount() {
        repeatCount = 0
    }

    /**
     * Example: when fresh it ticks at 0, 5 and 10 seconds, then completes; if a start was disposed
     * after 2 ticks, the next takes 1; at 3 or more, take(0) completes with no tick and no
     * onFirst.
     */
    fun start(): Disposable =
        Observable.interval(0, REPEAT_PERIOD_SECONDS, TimeUnit.SECONDS)
            .take(maxOf(MAX_REPEAT_COUNT - repeatCount, 0).toLong())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Counted on the main thread; it == 0L marks the first tick of this start, since
                // each interval begins at 0.
                repeatCount++
                if (it == 0L) onFirst?.invoke()
            }
            .doOnDispose { onCancel?.invoke() }
            .subscribe({ requestSubject.onNext(it) }, AppLogger.getInstance()::logHandledException, { onComplete?.invoke() })

    companion object {
        const val MAX_REPEAT_COUNT = 3
        const val REPEAT_PERIOD_SECONDS = 5L
    }
}
