package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Pattern matching for PointGeometryData.
 */
class PointGeometryData private constructor(
    val value: Any,
    private val index: Byte
) {
    /**
     * Index 0 marks a GeoPoint and 1 marks a GeoPointWithElevation. match and every as and is
     * accessor read this index.
     */
    constructor(geoPoint: GeoPoint) : this(geoPoint, 0)
    constructor(geoPointWithElevation: GeoPointWithElevation) : this(geoPointWithElevation, 1)

    /**
     * Match variants of PointGeometryData.
     *
     * Exampe:
     * ```
     * pointGeometryData.match(
     *     { data: GeoPoint ->},
     *     { data: GeoPointWithElevation ->}
     * )
     * ```
     *
     * @param geoPoint when value is [GeoPoint].
     * @param geoPointWithElevation when value is [GeoPointWithElevation].
     */
    fun <T> match(geoPoint: ((GeoPoint) -> T), geoPointWithElevation: ((GeoPointWithElevation) -> T)): T {
        // The public constructors only set 0 or 1, so the else branch is unreachable through them.
        val result = when (index.toInt()) {
            0 -> geoPoint.invoke(value as GeoPoint);
            1 -> geoPointWithElevation.invoke(value as GeoPointWithElevation);
            else -> throw RuntimeException("Invalid variant index")
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PointGeometryData) return false
        // Variants with different indexes are never equal. A GeoPoint therefore never equals a
        // GeoPointWithElevation with the same coordinates.
        if (index != other.index || value != other.value) return false
        return true
    }

    /**
     * Value as [GeoPoint].
     */
    val asGeoPoint: GeoPoint?
        get() = if (index.toInt() == 0) value as GeoPoint
               else null

    /**
     * Value as [GeoPointWithElevation].
     */
    val asGeoPointWithElevation: GeoPointWithElevation?
        get() = if (index.toInt() == 1) value as GeoPointWithElevation
               else null

    /**
     * The hash combines index and value, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = index.toInt()
        result = 31 * result + value.hashCode()
        return result
    }

    /**
     * Returns true when it is GeoPoint value and false otherwise.
     */
    val isGeoPoint: Boolean
        get() = index.toInt() == 0

    /**
     * Returns true if it is GeoPointWithElevation value and false otherwise.
     */
    val isGeoPointWithElevation: Boolean
        get() = index.toInt() == 1

    override fun toString(): String {
        return "PointGeometryData($value)"
    }

    companion object
}
