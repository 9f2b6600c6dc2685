package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Description of an input event that can change the state of
 * the map - zoom, rotation, objects highlight and so on
 */
open class InputEvent internal constructor(handle: Long) : Event(handle) {
    private external fun _timestamp(): Duration

    /**
     * Duration for input event time
     */
    val timestamp: Duration
        get() = _timestamp()

    companion object
}
