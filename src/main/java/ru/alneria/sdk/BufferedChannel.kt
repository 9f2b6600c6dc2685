/*
 * Channel that also exposes its current value for synchronous reading.
 */
package ru.alneria.sdk

interface BufferedChannel<T> : Channel<T> {
    val value: T
}
