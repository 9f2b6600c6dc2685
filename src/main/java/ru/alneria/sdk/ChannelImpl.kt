/*
 * Fans native values out to a list of connections and ties the native subscription to that list.
 * The first connect starts the subscription, removing the last connection stops it, and
 * finalization releases the native pointer. Every access to the list is synchronized on the
 * channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal open class ChannelImpl<T>(private val nativePtr: Long) : Channel<T> {
    private val connections = ArrayList<ConnectionImpl<T>>(0)

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val newConnection = ConnectionImpl(this, executor, callback)
        connections.add(newConnection)
        if (connections.size == 1) {
            connectNative()
        }
        return newConnection
    }

    private external fun connectNative()
    private external fun disconnectNative()

    @Synchronized
    open fun addValue(value: T) {
        for (connection in connections) {
            connection.addValue(value)
        }
    }

    @Synchronized
    fun disconnect(connection: ConnectionImpl<T>) {
        // remove returns false for a connection closed twice, so disconnectNative runs once each
        // time the list empties.
        if (connections.remove(connection) && connections.isEmpty()) {
            disconnectNative()
        }
    }

    companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }

    protected fun finalize() {
        dispose(nativePtr)
    }

    @Synchronized
    fun isConnected(): Boolean {
        return connections.isNotEmpty()
    }
}
