/*
 * Extension on RoadEventManager that routes each event type to exactly one create call and returns
 * that call's Future of AddEventResult unchanged.
 */
package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Future
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Sends an event of [eventType] through the matching create call. Lanes reach only the types that
 * take them (accident, road works, other); the text is the comment or the description.
 */
internal fun RoadEventManager.sendEvent(
    eventType: RoadEventType,
    point: GeoPoint,
    lanes: EnumSet<Lane>,
    text: String,
): Future<AddEventResult> = when (eventType) {
    // This when has no else, so a new RoadEventType fails to compile until it is routed to a
    // create call here.
    RoadEventType.ACCIDENT -> createAccident(point, lanes, text)
    RoadEventType.ROAD_WORKS -> createRoadWorks(point, lanes, text)
    RoadEventType.CAMERA -> createCamera(point, text)
    RoadEventType.COMMENT -> createComment(point, text)
    RoadEventType.ROAD_RESTRICTION -> createRoadRestriction(point, text)
    RoadEventType.OTHER -> createOther(point, lanes, text)
}
