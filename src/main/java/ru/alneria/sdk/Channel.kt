/*
 * Push-based value source; the single-argument connect delivers callbacks on defaultExecutor.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

interface Channel<T> {
    fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable

    fun connect(callback: (T) -> Unit): AutoCloseable = connect(defaultExecutor, callback)
}
