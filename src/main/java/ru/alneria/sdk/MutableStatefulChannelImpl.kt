/*
 * Holds a current value and pushes it through each connection's executor. A new connection gets
 * the current value at once, and later values are sent only when they differ.
 */
package ru.alneria.sdk

import java.util.ArrayList
import java.util.concurrent.Executor

internal class MutableStatefulChannelImpl<T>(value: T) : MutableStatefulChannel<T> {

    private val connections: MutableList<MutableStatefulConnection<T>> = ArrayList(0)

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val connection: MutableStatefulConnection<T> = MutableStatefulConnection(this, executor, callback)
        connections.add(connection)
        // This is queued while the lock is held, so no change can come between registering and the
        // first delivery.
        connection.addValue(value)
        return connection
    }

    @Synchronized
    fun disconnect(connection: MutableStatefulConnection<T>): Unit {
        connections.remove(connection)
    }

    override var value: T = value
        @Synchronized
        get
        @Synchronized
        set(value) {
            // An equal value by equals sends nothing: setting 5 over 5 notifies no one.
            if (field == value) return
            field = value

            for (connection in connections) {
                connection.addValue(value)
            }
        }
}
