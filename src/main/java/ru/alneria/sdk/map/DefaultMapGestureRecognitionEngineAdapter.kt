/*
 * Bridges Android motion events to a MapGestureRecognizer. Each pointer is forwarded as an id, a
 * state code and coordinates. The recognizer's tap, long-touch and drag channels are connected to
 * one observer at a time. The subscriptions are kept so they can be closed when the observer
 * changes or the adapter closes.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * Feeds motion events to the SDK's own [MapGestureRecognizer] and reports the gestures it
 * recognises to the touch events observer.
 */
internal class DefaultMapGestureRecognitionEngineAdapter(
    private val recognizer: MapGestureRecognizer,
) : MapGestureRecognitionEngineAdapter() {
    /**
     * Empty while no observer is set; the list is replaced as a whole and never appended to.
     */
    private var connections: List<AutoCloseable> = emptyList()

    override fun gestureManager(): GestureManager? {
        return recognizer.gestureManager
    }

    /**
     * The channels of a previous observer are disconnected first; a null observer only
     * disconnects.
     */
    override fun setTouchEventsObserver(observer: TouchEventsObserver?) {
        closeConnections()
        observer ?: return
        connections = listOf(
            recognizer.tap.connect { observer.onTap(it) },
            recognizer.longTouch.connect { observer.onLongTouch(it) },
            recognizer.dragBegin.connect { observer.onDragBegin(it) },
            recognizer.dragMove.connect { observer.onDragMove(it) },
            recognizer.dragEnd.connect { observer.onDragEnd() },
        )
    }

    override fun onDevicePpiChanged(devicePpi: DevicePpi) {
        recognizer.onDevicePpiChanged(devicePpi)
    }

    /**
     * Each pointer of the event is passed on with its state; a cancelled gesture is dropped.
     */
    override fun processMotionEvent(motionEvent: MotionEvent): Boolean {
        // A cancel resets the recognizer instead of sending points, and the event still counts as
        // handled.
        if (motionEvent.actionMasked == MotionEvent.ACTION_CANCEL) {
            recognizer.cancel()
            return true
        }
        // The indices cover every pointer in the event, not only the one whose action changed.
        for (index in 0 until motionEvent.pointerCount) {
            recognizer.addTouchPoint(
                motionEvent.getPointerId(index),
                MapGestureRecognitionEngineKt.getTouchPointState(motionEvent, index).value,
                motionEvent.getX(index),
                motionEvent.getY(index)
            )
        }
        // Every event is reported as consumed, whatever the recognizer makes of it.
        return true
    }

    override fun resetRecognitionState() {
        recognizer.cancel()
    }

    override fun close() {
        closeConnections()
        recognizer.close()
    }

    private fun closeConnections() {
        connections.forEach { it.close() }
        connections = emptyList()
    }
}
