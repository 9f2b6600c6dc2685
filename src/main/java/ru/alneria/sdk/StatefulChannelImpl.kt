package ru.alneria.sdk

import java.util.concurrent.Executor

internal class StatefulChannelImpl<T> internal constructor(id: Long) : ChannelImpl<T>(id), StatefulChannel<T> {

    /**
     * Подключает обработчик; если канал уже был подключён,
     * сразу вызывает обработчик с текущим значением.
     * @param executor исполнитель обработчика
     * @param callback обработчик
     *
     * @return объект, позволяющий отключить обработчик
     */
    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        // Must be read before super.connect, which makes the channel connected.
        val wasConnected = isConnected()

        val subscription = super<ChannelImpl>.connect(executor, callback)

        // Only a channel that was already connected gets an immediate callback, and it runs on the
        // given executor.
        if (wasConnected) {
            val current = value
            executor.execute { callback.invoke(current) }
        }

        return subscription
    }

    private var _value: T? = null

    /**
     * Значение объекта
     */
    override val value: T
        @Synchronized
        get() {
            // The cached value is used only while connected and after addValue has stored one;
            // otherwise the value is fetched natively.
            return if (isConnected() && _value != null)
                _value!!
            else
                getValueNative()
        }

    private external fun getValueNative(): T

    /**
     * Добавляет новое значение
     * @param obj Значение
     */
    @Synchronized
    override fun addValue(obj: T) {
        // Cache first so a callback that reads value sees the new object.
        _value = obj
        super.addValue(obj)
    }
}
