/*
 * Stores a float; the Int constructor converts, so DevicePpi(326) equals DevicePpi(326f).
 */
package ru.alneria.sdk.map

/**
 * Pixels per inch of the screen the map is drawn on.
 */
data class DevicePpi(val value: Float = 0f) {
    constructor(value: Int) : this(value.toFloat())

    companion object
}
