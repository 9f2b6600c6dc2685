package ru.alneria.sdk.map

/**
 * A unit for measuring length.
 */
data class LogicalPixel(val value: Float = 0f) {
    companion object
}
