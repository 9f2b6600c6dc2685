package ru.alneria.sdk.map

/**
 * Alignment. Defines the position of one element relative to another.
 */
enum class Alignment(val value: Int) {
    /**
     * Top left corner.
     */
    TOP_LEFT(0),

    /**
     * Top right corner.
     */
    TOP_RIGHT(1),

    /**
     * Bottom left corner.
     */
    BOTTOM_LEFT(2),

    /**
     * Bottom right corner.
     */
    BOTTOM_RIGHT(3);

    /**
     * Empty, but it lets extension functions be declared on Alignment.Companion.
     */
    companion object {
    }
}
