/*
 * A plain interface, not a fun interface, so Kotlin callers implement it with an object
 * expression.
 */
package ru.alneria.sdk.map

/**
 * Supplies image data when the map needs the image; may block until the data is ready.
 */
interface ImageLoader {
    fun load(): ImageData
}
