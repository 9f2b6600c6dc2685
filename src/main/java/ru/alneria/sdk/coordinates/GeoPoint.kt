/*
 * Pairs typed latitude and longitude; the Double constructor only wraps the numbers and checks no
 * range.
 */
package ru.alneria.sdk.coordinates

/**
 * Point on the map given by latitude and longitude.
 */
data class GeoPoint(
    val latitude: Latitude,
    val longitude: Longitude
) {
    /**
     * Creates a point from raw coordinates in degrees.
     */
    constructor(latitude: Double, longitude: Double) : this(Latitude(latitude), Longitude(longitude))

    companion object
}
