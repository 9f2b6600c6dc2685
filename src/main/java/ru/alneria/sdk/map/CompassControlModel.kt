/*
 * Wraps a native object created for a given Map. It exposes the bearing both as a current value
 * and as a subscribable channel, plus a click handler that the compass control forwards taps to.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.Bearing

/**
 * Model for [CompassControl]
 */
class CompassControlModel internal constructor(handle: Long) : NativeObject(handle) {
    internal constructor(map: Map) : this(_constructor(map))

    val bearingChannel: StatefulChannel<Bearing>
        get() = _bearingChannel()

    val bearing: Bearing
        get() = _bearing()

    external fun onClicked()

    private external fun _bearingChannel(): StatefulChannel<Bearing>
    private external fun _bearing(): Bearing

    companion object {
        @JvmStatic private external fun _constructor(map: Map): Long
    }
}
