/*
 * Subscriber record for MutableStatefulChannelImpl. It queues each value on its executor to run
 * the callback, and close detaches it from the channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableStatefulConnection<T> constructor(
    private val channel: MutableStatefulChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit
) : AutoCloseable {

    fun addValue(value: T) {
        executor.execute {
            callback(value)
        }
    }

    override fun close() {
        channel.disconnect(this)
    }
}
