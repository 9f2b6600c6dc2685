/*
 * Rotation directions, each with an integer value equal to its ordinal.
 */
package ru.alneria.sdk.map

public enum class MapRotationDirection(public val value: Int) {
    CLOCKWISE(value = 0),
    COUNTERCLOCKWISE(value = 1);

    companion object
}
