/*
 * Immutable value pairing a latitude and longitude with an elevation, which defaults to
 * Elevation() when not given.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude

data class GeoPointWithElevation (
    /**
     * Latitude.
     */
    val latitude: Latitude,
    /**
     * Longitude.
     */
    val longitude: Longitude,
    /**
     * Elevation.
     */
    val elevation: Elevation = Elevation()
) {
    companion object
}
