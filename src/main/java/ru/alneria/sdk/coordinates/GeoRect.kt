/*
 * Plain pair of corners; nothing checks that the south-west point really lies south-west.
 */
package ru.alneria.sdk.coordinates

/**
 * Rectangle on the map given by its south-west and north-east corners.
 */
data class GeoRect(
    val southWestPoint: GeoPoint,
    val northEastPoint: GeoPoint
) {
    companion object
}
