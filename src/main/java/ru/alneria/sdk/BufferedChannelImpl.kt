/*
 * Channel that remembers the last value it pushed. A connection added to a channel that is already
 * active gets that value replayed. Reads of value use the cache while connected and the native
 * side otherwise.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class BufferedChannelImpl<T>(nativePtr: Long) : ChannelImpl<T>(nativePtr), BufferedChannel<T> {
    private var _value: T? = null

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        // Sampled before super.connect adds the new connection, because afterwards it would always
        // be true; false means this is the first connection, so no replay happens.
        val isConnected = isConnected()
        val connection = super<ChannelImpl>.connect(executor, callback)
        if (isConnected) {
            // Канал уже подключён: последнее значение отдаётся сразу.
            _value?.let {
                // Delivered through the given executor, like every other value.
                executor.execute { callback.invoke(it) }
            }
        }

        return connection
    }

    private external fun getValueNative(): T

    @Synchronized
    override fun addValue(value: T) {
        _value = value
        super.addValue(value)
    }

    @Suppress("UNCHECKED_CAST")
    override val value: T
        @Synchronized
        get() {
            return if (isConnected()) _value as T else getValueNative()
        }

}
