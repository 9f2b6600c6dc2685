/*
 * Base for engine adapters: gestureManager returns null and setTouchEventsObserver does nothing
 * unless overridden, while setMapEventSender always throws.
 */
package ru.alneria.sdk.map

abstract class MapGestureRecognitionEngineAdapter : MapGestureRecognitionEngine {
    open fun gestureManager(): GestureManager? {
        return null
    }

    override fun setMapEventSender(mapEventSender: MapEventSender) {
        throw RuntimeException("MapGestureRecognitionEngineAdapter.setMapEventSender should never be called")
    }

    open fun setTouchEventsObserver(observer: TouchEventsObserver?) { }
}
