/*
 * Future is completion delivered through callbacks. The three-argument onComplete with an executor
 * is the only abstract member. Every other overload routes into it, passing an empty lambda for
 * the callback it does not need and defaultExecutor when no executor is given.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

interface Future<T>: AutoCloseable {
    open fun onError(executor: Executor, callback: (Exception) -> Unit) {
        onComplete(executor, {}, callback)
    }

    open fun onError(callback: (Exception) -> Unit) {
        onComplete(defaultExecutor, {}, callback)
    }

    open fun onResult(executor: Executor, callback: (T) -> Unit) {
        onComplete(executor, callback, {})
    }

    open fun onResult(callback: (T) -> Unit) {
        onComplete(defaultExecutor, callback, {})
    }

    open fun onComplete(
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        onComplete((defaultExecutor), resultCallback, errorCallback)
    }

    /**
     * Implementations here run the chosen callback on executor, and their close stops callbacks
     * that have not yet run.
     */
    fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    )
}
