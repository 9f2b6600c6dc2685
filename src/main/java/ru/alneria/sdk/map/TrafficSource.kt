/*
 * Native-backed map source; the context constructor obtains its handle from a native call.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context

class TrafficSource(handle: Long) : Source(handle) {
    constructor(context: Context) : this(_constructor(context))

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
