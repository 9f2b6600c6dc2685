package ru.alneria.sdk.geometry

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Geometry
 */
open class Geometry(handle: Long) : NativeObject(handle) {

    /**
     * Kind of geometry.
     */
    val kind: GeometryKind get() = _kind()

    /**
     * Bounding box.
     */
    val bounds: GeoRect get() = _bounds()

    /**
     * Point with the maximum coordinates.
     */
    val maxPoint: GeoPoint get() = _maxPoint()

    /**
     * Point with the minimum coordinates.
     */
    val minPoint: GeoPoint get() = _minPoint()

    /**
     * Every property getter calls one of these native functions on each access. Results are not
     * cached in Kotlin, so repeated reads cross into native code.
     */
    private external fun _kind(): GeometryKind
    private external fun _bounds(): GeoRect
    private external fun _maxPoint(): GeoPoint
    private external fun _minPoint(): GeoPoint

    /**
     * Check the geometries are intersect.
     * @param geometry geometry for intersect
     * @return true if the geometries intersect and false otherwise.
     */
    external fun intersects(geometry: Geometry): Boolean
    companion object {
    }
}
