/*
 * Delivers channel values to one callback through its executor. Closing marks the connection
 * canceled, so deliveries already queued are dropped, and then detaches it from the channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectionImpl<T>(
    private val channel: ChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit,
) : AutoCloseable {
    private val canceled = AtomicBoolean(false)

    fun addValue(value: T) {
        executor.execute {
            if (!canceled.get()) {
                callback.invoke(value)
            }
        }
    }

    override fun close() {
        canceled.set(true)
        channel.disconnect(this)
    }
}
