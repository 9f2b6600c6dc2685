/*
 * ErrorFuture is a Future that has already failed with a fixed exception. Each onComplete call
 * schedules errorCallback on the given executor, and the result callback is never called. close
 * sets a flag, which is checked both before scheduling and inside the task, so tasks not yet run
 * are dropped.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ErrorFuture<T>(private val error: Exception) : Future<T> {
    private constructor(errorMessage: String) : this(NativeException(errorMessage))

    private var canceled: AtomicBoolean = AtomicBoolean(false)

    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        if (canceled.get()) {
            return
        }
        executor.execute {
            if (canceled.get()) {
                return@execute
            }
            errorCallback(error)
        }
    }

    override fun close() {
        canceled.set(true)
    }
}
