package ru.alneria.sdk

/**
 * A thread-safe implementation of a [Channel] which can send values of [T].
 * It allows updating the value from any thread.
 */
interface MutableChannel<T> : Channel<T> {

    /**
     * Sends a value to all listeners.
     *
     * @param value The value to send.
     */
    fun send(value: T)
}
