/*
 * Holds an entrance's shape as separate points and polylines, where each polyline is an ordered
 * list of GeoPoints.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.coordinates.GeoPoint

data class EntranceGeometry(
    val entrancePoints: List<GeoPoint>,
    val entrancePolylines: List<List<GeoPoint>>
) {
    companion object 

}
