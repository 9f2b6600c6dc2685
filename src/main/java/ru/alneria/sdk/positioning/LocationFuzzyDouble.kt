/*
 * A double value paired with an accuracy that may be absent.
 */
package ru.alneria.sdk.positioning

data class LocationFuzzyDouble(
    val value: Double,
    val accuracy: Double?
) {
    companion object
}
