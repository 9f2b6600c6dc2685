package ru.alneria.sdk.geometry

import ru.alneria.sdk.Meter
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.CoordinatesGlobal
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude
import ru.alneria.sdk.coordinates.withElevation

/**
 * Creates an instance of [GeoPointWithElevation] from raw coordinates.
 * @param latitude Latitude
 * @param longitude Logntitude
 * @param elevation Elevation
 */
fun GeoPointWithElevation(latitude: Double, longitude: Double, elevation: Elevation = Elevation()) = GeoPointWithElevation(
    Latitude(latitude),
    Longitude(longitude),
    elevation
)

/**
 * Creates an instance of [GeoPointWithElevation] from a [GeoPoint] and an elevation.
 * @param point Geo point
 * @param elevation Elevation
 */
fun GeoPointWithElevation(point: GeoPoint, elevation: Elevation = Elevation()) = GeoPointWithElevation(
    point.latitude,
    point.longitude,
    elevation
)

/**
 * Convert current point with elevation to [GeoPoint] struct.
 *
 * @return point on xy-plane.
 */
val GeoPointWithElevation.point: GeoPoint get() = GeoPoint(latitude, longitude)

/**
 * Returns the bearing from the current point to the specified point.
 * @param point to [GeoPoint]
 * @return [Bearing] from current point to [point]
 */
fun GeoPointWithElevation.bearing(point: GeoPoint): Bearing = CoordinatesGlobal.`$calculateBearing`(this.point, point)

/**
 * Returns the distance from the current point to the specified point.
 * @param point to [GeoPoint]
 * @return [Meter] from current point to [point]
 */
fun GeoPointWithElevation.distance(point: GeoPoint): Meter = Meter(CoordinatesGlobal.`$calculateDistance`(this.point, point).toFloat())

/**
 * Returns a new point moved by [meter] [bearing] from the current point.
 * @param bearing [Bearing] to move
 * @param meter [Meter] to move
 * @return point moved by [bearing] and [meter]
 */
fun GeoPointWithElevation.move(bearing: Bearing, meter: Meter): GeoPointWithElevation {
    // Only the horizontal position moves. The point is reduced to a GeoPoint, moved by bearing and
    // meter, then given back the original elevation unchanged. Like bearing and distance, the move
    // ignores height. For example, a point at 120 m elevation moved 500 m north stays at 120 m.
    return CoordinatesGlobal.`$move`(this.point, bearing, meter.value.toDouble()).withElevation(elevation)
}
