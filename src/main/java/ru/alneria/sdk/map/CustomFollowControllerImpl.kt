/*
 * Backs the CustomFollowController interface entirely with external native methods, so reading
 * camera values, requesting follow values and registering the new-values notifier all go to the
 * native object behind the handle.
 */
package ru.alneria.sdk.map

import java.util.EnumSet
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Native implementation of [CustomFollowController].
 */
internal class CustomFollowControllerImpl internal constructor(handle: Long) : NativeObject(handle), CustomFollowController {
  external override fun coordinates(): GeoPoint

  external override fun bearing(): Bearing

  external override fun styleZoom(): StyleZoom

  external override fun tilt(): Tilt

  external override fun availableValues(): EnumSet<FollowValue>

  external override fun requestValues(values: EnumSet<FollowValue>)

  external override fun setNewValuesNotifier(notifier: NewValuesNotifier)

  companion object
}
