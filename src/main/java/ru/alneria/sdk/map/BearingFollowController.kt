/*
 * Creates a bearing follow controller by passing the bearing source, animation duration and change
 * threshold to a native factory, whose returned handle goes to FollowController.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.Bearing

/**
 * Bearing follow controller.
 */
class BearingFollowController : FollowController {
    constructor(
        bearingSource: BearingSource,
        animationDuration: Duration = Duration.ofMilliseconds(1000),
        valueThreshold: Bearing = Bearing(1.0)
    ) : super(_constructor(bearingSource, animationDuration, valueThreshold))

    /**
     * Wraps an existing native handle without calling the factory.
     */
    constructor(handle: Long) : super(handle)

    companion object {
        @JvmStatic
        private external fun _constructor(source: BearingSource, duration: Duration, angle: Bearing): Long
    }
}
