/*
 * Names each geometry kind and pairs it with a fixed integer value.
 */
package ru.alneria.sdk.geometry

/**
 * Kind of geometry.
 */
enum class GeometryKind (
    val value: Int
) {
    POINT(0),
    POLYLINE(1),
    POLYGON(2),
    COMPLEX(3);

    companion object
}
