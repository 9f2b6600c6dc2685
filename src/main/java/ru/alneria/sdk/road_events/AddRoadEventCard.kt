/*
 * Maps each RoadEventType to the drawable and the localised label that the road event card shows
 * for it.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import ru.alneria.sdk.R

internal fun RoadEventType.toIcon(): Int {
    // The when is an expression over the enum with no else branch, so a new RoadEventType value
    // stops this from compiling until it gets an icon; toUiString below needs a label in the same
    // way.
    return when (this) {
        RoadEventType.ACCIDENT -> R.drawable.dgis_ic_road_event_type_accident
        RoadEventType.ROAD_WORKS -> R.drawable.dgis_ic_road_event_type_works
        RoadEventType.CAMERA -> R.drawable.dgis_ic_road_event_type_camera
        RoadEventType.COMMENT -> R.drawable.dgis_ic_road_event_type_comment
        RoadEventType.ROAD_RESTRICTION -> R.drawable.dgis_ic_road_event_type_restriction
        RoadEventType.OTHER -> R.drawable.dgis_ic_road_event_type_other
    }
}

internal fun RoadEventType.toUiString(context: Context): String {
    return when (this) {
        RoadEventType.ACCIDENT -> context.getString(R.string.dgis_road_event_type_accident)
        RoadEventType.ROAD_WORKS -> context.getString(R.string.dgis_road_event_type_works)
        RoadEventType.CAMERA -> context.getString(R.string.dgis_road_event_type_camera)
        RoadEventType.COMMENT -> context.getString(R.string.dgis_road_event_type_comment)
        RoadEventType.ROAD_RESTRICTION -> context.getString(R.string.dgis_road_event_type_restriction)
        RoadEventType.OTHER -> context.getString(R.string.dgis_road_event_type_other)
    }
}
