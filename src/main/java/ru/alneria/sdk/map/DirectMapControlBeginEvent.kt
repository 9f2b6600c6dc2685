/*
 * Start-of-direct-control event; the no-argument constructor obtains its handle natively.
 */
package ru.alneria.sdk.map

class DirectMapControlBeginEvent(handle: Long): Event(handle) {
    constructor(): this(_constructor())
    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
