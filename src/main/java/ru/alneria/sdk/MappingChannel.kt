/*
 * Wraps a Channel so that each delivered value is run through transform before it reaches the
 * callback, on the source's executor.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingChannel<T, R> constructor(
    val source: Channel<T>,
    val transform: (T) -> R
) : Channel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor) {
            callback(transform(it))
        }
    }
}
