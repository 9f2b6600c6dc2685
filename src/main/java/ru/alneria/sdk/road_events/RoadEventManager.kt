package ru.alneria.sdk.road_events

import java.util.EnumSet

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Provides API for working with EventManager service.
 */
class RoadEventManager(nativeProxy: Long) : NativeObject(nativeProxy) {
    /**
     * Construct object for the given [context].
     */
    constructor(context: Context) : this(_constructor(context)) {}

    /**
     * Add an announcement about an event that occurred at the specified [point].
     */
    external fun createComment(point: GeoPoint, text: String): Future<AddEventResult>

    /**
     * Add an announcement about an accident at the specified point.
     *
     * @param lanes Lanes affected by the accident.
     */
    external fun createAccident(
        point: GeoPoint,
        lanes: EnumSet<Lane>,
        description: String
    ): Future<AddEventResult>

    /**
     * Add an announcement about road works at the specified point.
     *
     * @param lanes Lanes affected by the road works.
     */
    external fun createRoadWorks(
        point: GeoPoint,
        lanes: EnumSet<Lane>,
        description: String
    ): Future<AddEventResult>

    /**
     * Add an announcement informing about the presence of a speed camera at the specified point.
     */
    external fun createCamera(point: GeoPoint, description: String): Future<AddEventResult>

    /**
     * Add an announcement about road restrictions at the specified point.
     */
    external fun createRoadRestriction(point: GeoPoint, description: String): Future<AddEventResult>

    /**
     * Add an announcement about other event at the specified point.
     *
     * @param lanes Lanes affected by the event.
     */
    external fun createOther(point: GeoPoint, lanes: EnumSet<Lane>, description: String): Future<AddEventResult>

    /**
     * _constructor returns the native handle that the primary constructor passes to NativeObject.
     */
    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
