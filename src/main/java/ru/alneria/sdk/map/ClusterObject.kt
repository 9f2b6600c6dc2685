package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Represents a cluster object.
 *
 * @property position Position of the cluster.
 * @property geometryObject Cluster representative object.
 * @property objectCount Return the count of objects in the cluster.
 * @property objects Return objects aggregated into the cluster.
 */
class ClusterObject internal constructor(handle: Long) : MapObject(handle) {
    /**
     * Each read of these properties calls into native code again, so values are fetched fresh
     * every time rather than cached.
     */
    val position: GeoPointWithElevation
        get() = _position()

    val geometryObject: GeometryMapObject
        get() = _geometryObject()

    val objectCount: Int
        get() = _objectCount()

    /**
     * A new list is returned on every access, so keep a local reference to it rather than reading
     * it repeatedly.
     */
    val objects: List<GeometryMapObject>
        get() = _objects()

    private external fun _position(): GeoPointWithElevation
    private external fun _geometryObject(): GeometryMapObject
    private external fun _objectCount(): Int
    private external fun _objects(): List<GeometryMapObject>

    companion object
}
