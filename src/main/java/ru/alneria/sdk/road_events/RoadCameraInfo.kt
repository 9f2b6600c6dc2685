/*
 * Describes a road camera as a set of purposes and an optional speed limit.
 */
package ru.alneria.sdk.road_events

import java.util.EnumSet

data class RoadCameraInfo(
    val purposes: EnumSet<CameraPurpose>,
    val speedLimit: Short?
) {
    companion object
}
