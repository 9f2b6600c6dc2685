/*
 * Input event carrying a tilt delta and a timestamp; construction passes both to native code for a
 * handle, and delta is fetched natively on each read.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

class DirectMapTiltEvent(handle: Long): InputEvent(handle) {
    constructor(
        delta: Float,
        timestamp: Duration,
    ): this(_constructor(
        delta,
        timestamp,
    ))
    val delta: Float
        get() = _delta()

    private external fun _delta(): Float

    companion object {
        @JvmStatic
        private external fun _constructor(
            delta: Float,
            timestamp: Duration,
        ): Long
    }
}
