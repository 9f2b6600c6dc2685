package ru.alneria.sdk

public interface StatefulChannel<T>: Channel<T> {
    public val value: T

    /**
     * Подключает обработчик каналу.
     * @return Подписка на источник.
     */
    override fun connect(callback: (T) -> Unit): AutoCloseable {
        // Only redeclares the inherited behaviour so the documentation can be attached here.
        return super.connect(callback)
    }
}
