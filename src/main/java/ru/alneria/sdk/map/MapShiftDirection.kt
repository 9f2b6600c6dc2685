/*
 * Shift directions with explicit codes 0 to 3 that do not depend on declaration order.
 */
package ru.alneria.sdk.map

public enum class MapShiftDirection(public val value: Int) {
    UP(value = 0),
    DOWN(value = 1),
    LEFT(value = 2),
    RIGHT(value = 3);

    companion object
}
