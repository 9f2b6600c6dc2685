package ru.alneria.sdk.map

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.road_events.RoadEvent

/**
 * Дорожное событие на карте.
 */
class RoadEventMapObject internal constructor(handle: Long) : MapObject(handle) {
    /**
     * The properties below are fetched from native code on every read; nothing is cached.
     */
    companion object {}


    /**
     * Событие, с которым связан этот маркер.
     */
    val event: RoadEvent
        get() = _event()

    /**
     * A new native call is made each time the event property is read.
     */
    private external fun _event(): RoadEvent


    /**
     * Идентификатор объекта.
     */
    val id: DgisObjectId
        get() = _id()

    private external fun _id(): DgisObjectId
}
