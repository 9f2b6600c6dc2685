/*
 * Each state carries an explicit integer code, from 0 for pressed to 2 for released.
 */
package ru.alneria.sdk.map

/**
 * What happened to one touch point in a motion event.
 */
enum class TouchPointState(val value: Int) {
    PRESSED(0),
    MOVED(1),
    RELEASED(2);

    companion object
}
