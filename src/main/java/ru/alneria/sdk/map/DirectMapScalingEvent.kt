package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

class DirectMapScalingEvent(handle: Long): InputEvent(handle) {
    /**
     * The scaling center may be omitted. The getter may then give null, so its type is nullable.
     */
    constructor(
        zoomDelta: Float,
        timestamp: Duration,
        scalingCenter: ScreenPoint? = null,
    ): this(_constructor(
        zoomDelta,
        timestamp,
        scalingCenter,
    ))
    val scalingCenter: ScreenPoint?
        get() = _scalingCenter()

    val zoomDelta: Float
        get() = _zoomDelta()

    private external fun _scalingCenter(): ScreenPoint?

    private external fun _zoomDelta(): Float

    companion object {
        @JvmStatic
        private external fun _constructor(
            zoomDelta: Float,
            timestamp: Duration,
            scalingCenter: ScreenPoint?,
        ): Long
    }
}
