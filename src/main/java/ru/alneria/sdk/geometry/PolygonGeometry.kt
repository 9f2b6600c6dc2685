package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Native code builds the polygon from the contours. Reading contours fetches them back from the
 * native object each time.
 */
class PolygonGeometry(handle: Long) : Geometry(handle) {
    /**
     * @param contours list contours of the polygon
     */
    constructor(contours: List<List<GeoPoint>>) : this(_constructor(contours))

    /**
     * @return contours of polygon
     */
    val contours: List<List<GeoPoint>> get() = _contours()

    private external fun _contours(): List<List<GeoPoint>>

    companion object {
        @JvmStatic
        private external fun _constructor(contours: List<List<GeoPoint>>): Long
    }
}
