package ru.alneria.sdk.coordinates

import ru.alneria.sdk.Meter
import ru.alneria.sdk.geometry.Elevation
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Returns this point with the given elevation.
 * @param elevation Elevation
 */
fun GeoPoint.withElevation(elevation: Elevation = Elevation()): GeoPointWithElevation =
    GeoPointWithElevation(latitude, longitude, elevation)

/**
 * Returns the distance from the current point to the specified point.
 * @param point to [GeoPoint]
 * @return [Meter] from current point to [point]
 */
fun GeoPoint.distance(point: GeoPoint): Meter = Meter(CoordinatesGlobal.`$calculateDistance`(this, point).toFloat())
