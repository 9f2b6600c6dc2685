/*
 * Holds one screen distance as an immutable float value, zero by default, compared by value.
 */
package ru.alneria.sdk.map

data class ScreenDistance(
    val value: Float = 0.0f
) {
    companion object {}
}
