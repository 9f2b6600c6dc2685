/*
 * Wraps a native traffic-button model built from a map, and forwards state reads, the state
 * channel and clicks to native code through the handle.
 */
package ru.alneria.sdk.traffic

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.map.Map

/**
 * Model for traffic control button.
 */
class TrafficControlModel internal constructor(handle: Long) : NativeObject(handle) {

    internal constructor(map: Map) : this(_constructor(map))

    @Suppress("unused")
    fun getState(): TrafficControlState = _state()

    /**
     * The getter calls native code on every access.
     */
    val stateChannel: StatefulChannel<TrafficControlState>
        get() = _stateChannel()

    @Suppress("unused")
    external fun onClicked()

    private external fun _state(): TrafficControlState

    private external fun _stateChannel(): StatefulChannel<TrafficControlState>

    companion object {
        @JvmStatic
        private external fun _constructor(map: Map): Long
    }
}
