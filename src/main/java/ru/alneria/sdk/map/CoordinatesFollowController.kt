package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.Meter

/**
 * Camera control mode used to follow objects without adjusting zoom.
 *
 * @constructor
 * @param animationDuration Duration of animation.
 * @param valueThreshold Minimum value of coordinates, at which the animation starts.
 */
class CoordinatesFollowController internal constructor(
  handle: Long
) : FollowController(handle) {
  /**
   * By default the camera animates for one second and starts moving only when the coordinates
   * change by at least 0.1 meter.
   */
  constructor(
    animationDuration: Duration = Duration.ofMilliseconds(1000),
    valueThreshold: Meter = Meter(0.1f),
  ) : this(_constructor(animationDuration, valueThreshold))

  companion object {
    @JvmStatic private external fun _constructor(
      duration: Duration,
      meter: Meter,
    ): Long
  }
}
