/*
 * Wraps a native road event and exposes its data as read-only properties. Each property getter
 * calls its private native function on every access, so nothing is cached and two reads can return
 * different objects. The photos are fetched asynchronously through a Future. The remover and
 * availableActions give access to operations on the event: deletion, and actions that can be set
 * or reset.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.coordinates.GeoPoint
import java.util.EnumSet

class RoadEvent internal constructor(handle: Long) : NativeObject(handle) {
    private external fun _location(): GeoPoint

    private external fun _type(): RoadEventType

    private external fun _timestamp(): TimePoint

    private external fun _cameraInfo(): RoadCameraInfo

    private external fun _lanes(): EnumSet<Lane>

    private external fun _name(): String

    private external fun _description(): String

    private external fun _author(): AuthorInfo

    private external fun _remover(): Remover

    private external fun _availableActions(): List<RoadEventAction>

    private external fun _schedule(): Schedule

    /**
     * Each read makes a new native call; keep the value in a local when it is used more than once.
     */
    val location: GeoPoint get() = _location()

    val type: RoadEventType get() = _type()

    val timestamp: TimePoint get() = _timestamp()

    val cameraInfo: RoadCameraInfo get() = _cameraInfo()

    val lanes: EnumSet<Lane> get() = _lanes()

    val name: String get() = _name()

    val description: String get() = _description()

    val author: AuthorInfo get() = _author()

    /**
     * Hand this to RemoveRoadEventActionButtonModel to delete the event.
     */
    val remover: Remover get() = _remover()

    val availableActions: List<RoadEventAction> get() = _availableActions()

    val schedule: Schedule get() = _schedule()

    /**
     * Unlike the properties, photos are returned as a Future that completes later.
     */
    external fun photos(): Future<List<RoadEventPhoto>>

    companion object
}
