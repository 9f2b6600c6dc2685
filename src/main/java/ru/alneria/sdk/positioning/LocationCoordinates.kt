/*
 * Pairs a GeoPoint with an accuracy value that is always present.
 */
package ru.alneria.sdk.positioning

import ru.alneria.sdk.coordinates.GeoPoint

data class LocationCoordinates(
    val value: GeoPoint,
    val accuracy: Double
) {
    companion object
}
