package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.Bearing

class DirectMapRotationEvent(handle: Long): InputEvent(handle) {
    /**
     * The rotation center is optional on input. The getter may then give null, so its type is
     * nullable.
     */
    constructor(
        bearingDelta: Bearing,
        timestamp: Duration,
        rotationCenter: ScreenPoint? = null,
    ): this(_constructor(
        bearingDelta,
        timestamp,
        rotationCenter,
    ))
    val bearingDelta: Bearing
        get() = _bearingDelta()

    val rotationCenter: ScreenPoint?
        get() = _rotationCenter()

    private external fun _bearingDelta(): Bearing

    private external fun _rotationCenter(): ScreenPoint?

    companion object {
        @JvmStatic
        private external fun _constructor(
            bearingDelta: Bearing,
            timestamp: Duration,
            rotationCenter: ScreenPoint?,
        ): Long
    }
}
