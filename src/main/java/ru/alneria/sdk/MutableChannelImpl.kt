/*
 * Fans each sent value out to every connection made so far. connect, disconnect and send all lock
 * the channel, so the list cannot change during a send's loop.
 */
package ru.alneria.sdk

import java.util.ArrayList
import java.util.concurrent.Executor

internal class MutableChannelImpl<T> : MutableChannel<T> {

    private val connections: MutableList<MutableConnection<T>> = ArrayList(0)

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val connection: MutableConnection<T> = MutableConnection(this, executor, callback)
        connections.add(connection)
        return connection
    }

    @Synchronized
    fun disconnect(connection: MutableConnection<T>): Unit {
        connections.remove(connection)
    }

    @Synchronized
    override fun send(value: T) {
        // Values sent before a connection exists never reach it. Each callback is queued on its
        // connection's executor, not run here.
        for (connection in connections) {
            connection.addValue(value)
        }
    }
}
