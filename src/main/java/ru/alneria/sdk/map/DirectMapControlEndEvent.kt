/*
 * Input event ending direct map control; its timestamp goes to native code, whose returned handle
 * the primary constructor wraps.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

class DirectMapControlEndEvent(handle: Long): InputEvent(handle) {
    constructor(
        timestamp: Duration,
    ): this(_constructor(
        timestamp,
    ))
    companion object {
        @JvmStatic
        private external fun _constructor(
            timestamp: Duration,
        ): Long
    }
}
