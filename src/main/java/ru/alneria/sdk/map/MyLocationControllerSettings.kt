package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.Meter
import ru.alneria.sdk.coordinates.Bearing

/**
 * Location and rendering settings for the device's current location on the map.
 *
 * @property bearingSource Parameter that sets the source for calculating the camera bearing value. By default, the camera bearing is set to AUTO.
 * @property animationDuration Maneuver camera position transition animation speed. By default, the camera position transition value is 1000ms.
 * @property coordinatesThreshold Camera position threshold for the current location that will cause the camera position to change. If a current location click occurs within the coordinatesThreshold parameter, then, the next location update will cause an instantaneous transition to the new camera position. By default, the coordinatesThreshold value is 0.1 meter.
 * @property bearingThreshold Camera angle position threshold for the current location that will cause the camera angle position to change. If a current location update occurs within the bearingThreshold parameter, then, the next update will cause the camera angle position to shift immediately. By default, the bearingThreshold value is 1.0.
 */
public data class MyLocationControllerSettings(
    val bearingSource: BearingSource? = BearingSource.AUTO,
    val animationDuration: Duration = Duration.ofMilliseconds(1000),
    val coordinatesThreshold: Meter = Meter(0.1f),
    val bearingThreshold: Bearing = Bearing(1.0),
) {
    /**
     * Empty companion object kept as a hook for static-style extension functions. Per the docs,
     * the defaults are an AUTO bearing source, a 1000 ms animation, a 0.1 meter position threshold
     * and a 1.0 bearing threshold. bearingSource is nullable, so null is an accepted value
     * alongside AUTO.
     */
    public companion object
}
