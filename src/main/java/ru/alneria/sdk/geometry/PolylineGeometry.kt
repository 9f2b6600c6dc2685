/*
 * Wraps a native polyline; the list constructor hands the vertices to native code, which returns
 * the object's handle.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

class PolylineGeometry(handle: Long) : Geometry(handle) {
    /**
     * @param points polyline vertices
     */
    constructor(points: List<GeoPoint>) : this(_constructor(points))

    /**
     * @return vertices of polyline
     */
    val points: List<GeoPoint> get() = _points()

    /**
     * Runs on each read of points; results are not cached.
     */
    private external fun _points(): List<GeoPoint>

    companion object {
        @JvmStatic
        private external fun _constructor(points: List<GeoPoint>): Long
    }
}
