package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

class PointGeometry(handle: Long) : Geometry(handle) {
    /**
     * @param point a point geometry
     */
    constructor(point: GeoPoint) : this(_constructor(point))

    /**
     * @param point a point geometry with elevation
     */
    constructor(point: GeoPointWithElevation) : this(_constructor(point))

    /**
     * @return point data
     */
    val point: PointGeometryData get() = _point()

    private external fun _point(): PointGeometryData

    companion object {
        /**
         * Both overloads share the name _constructor. The native side tells them apart by
         * parameter type, so each constructor reaches its own implementation.
         */
        @JvmStatic
        private external fun _constructor(point: GeoPoint): Long

        @JvmStatic
        private external fun _constructor(point: GeoPointWithElevation): Long
    }
}
