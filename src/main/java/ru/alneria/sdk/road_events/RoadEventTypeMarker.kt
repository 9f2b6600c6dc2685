/*
 * Maps each road event type one-to-one to a marker drawable resource id, with no shared or
 * fallback image.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.R

/**
 * Image of the marker that shows where an event of this type is being added.
 */
internal fun RoadEventType.toMarkerImage(): Int {
    // This when covers the enum exhaustively, so a new type needs its own marker drawable before
    // this compiles.
    return when (this) {
        RoadEventType.ACCIDENT -> R.drawable.dgis_ic_road_event_marker_accident
        RoadEventType.ROAD_WORKS -> R.drawable.dgis_ic_road_event_marker_works
        RoadEventType.CAMERA -> R.drawable.dgis_ic_road_event_marker_camera
        RoadEventType.COMMENT -> R.drawable.dgis_ic_road_event_marker_comment
        RoadEventType.ROAD_RESTRICTION -> R.drawable.dgis_ic_road_event_marker_restriction
        RoadEventType.OTHER -> R.drawable.dgis_ic_road_event_marker_other
    }
}
