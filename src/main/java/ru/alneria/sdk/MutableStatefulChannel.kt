package ru.alneria.sdk

/**
 * A thread-safe implementation of a [StatefulChannel] which can send values of [T].
 * It allows updating the value from any thread.
 */
interface MutableStatefulChannel<T> : StatefulChannel<T> {

    /**
     * Setting value notifies listeners; the implementation skips values equal to the current one.
     */
    override var value: T
}
