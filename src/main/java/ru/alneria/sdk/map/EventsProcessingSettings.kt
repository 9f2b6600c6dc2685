/*
 * Value pairing the rotation center and scaling center settings for events.
 */
package ru.alneria.sdk.map

data class EventsProcessingSettings(
    val rotationCenter: RotationCenter,
    val scalingCenter: ScalingCenter,
) {
    companion object
}
