package ru.alneria.sdk.geometry

/**
 * Elevation above sea level.
 */
data class Elevation (
    /**
     * Elevation above sea level. Unit - meter.
     */
    val value: Float = 0f
) {
    /**
     * The empty companion object lets callers add extension functions to Elevation.
     */
    companion object
}
