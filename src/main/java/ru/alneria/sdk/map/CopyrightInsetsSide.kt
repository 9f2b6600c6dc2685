/*
 * Each side is a single-bit flag, so all() combines them into mask 15.
 */
package ru.alneria.sdk.map

enum class CopyrightInsetsSide(val value: Int) {
    LEFT(1 shl 0),
    TOP(1 shl 1),
    RIGHT(1 shl 2),
    BOTTOM(1 shl 3);

    companion object {
        fun all() = LEFT.value or TOP.value or RIGHT.value or BOTTOM.value
    }
}
