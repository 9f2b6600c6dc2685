/*
 * Scaling directions, each with an integer value matching its ordinal.
 */
package ru.alneria.sdk.map

public enum class MapScalingDirection(public val value: Int) {
    ZOOM_IN(value = 0),
    ZOOM_OUT(value = 1);

    companion object
}
