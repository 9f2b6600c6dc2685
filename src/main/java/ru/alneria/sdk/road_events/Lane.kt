/*
 * Names road lanes, each with a distinct single-bit code, so codes can be OR-ed into one mask.
 */
package ru.alneria.sdk.road_events

enum class Lane(val value: Int) {
    LEFT(0x0001),
    CENTER(0x0002),
    RIGHT(0x0004);

    companion object
}
