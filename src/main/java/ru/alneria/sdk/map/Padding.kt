/*
 * All four sides default to zero, so Padding() means no inset at all.
 */
package ru.alneria.sdk.map

/**
 * Insets of the map's working area from the edges of the map view, in pixels.
 */
data class Padding(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
) {
    companion object
}
