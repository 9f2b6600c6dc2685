/*
 * A Future that already holds its value. onComplete posts resultCallback to the executor, never
 * calls errorCallback, and does nothing after close.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ReadyFuture<T>(private val value: T) : Future<T> {
    private val canceled = AtomicBoolean(false)

    override fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        if (canceled.get()) return

        executor.execute {
            // Checked again because close may run after the task is queued but before it executes.
            if (canceled.get()) return@execute
            resultCallback(value)
        }
    }

    override fun close() {
        canceled.set(true)
    }
}
