/*
 * Follow values with power-of-two codes 1, 2, 4, 8, so combined codes never overlap.
 */
package ru.alneria.sdk.map

/** Значение следования. */
enum class FollowValue(val value: Int) {
    COORDINATES(1),
    BEARING(2),
    TILT(4),
    STYLE_ZOOM(8);

    companion object
}
