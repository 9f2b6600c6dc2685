/*
 * Wraps a native gesture recognizer created for a map. Touch input goes in through
 * processTouchEvent, which takes a native event pointer, or through addTouchPoint. Recognized
 * gestures come out on channels for tap, drag begin, move and end, and long touch.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

/**
 * GestureRecognizer - provide methods to process touch input onto map events.
 */
class MapGestureRecognizer internal constructor(nativePtr: Long) : NativeObject(nativePtr) {
    constructor(map: Map) : this(_constructor(map))

    companion object {
        @JvmStatic
        private external fun _constructor(map: Map): Long
    }

    private external fun _tap(): Channel<ScreenPoint>
    /**
     * Each read calls the native getter again instead of caching a channel.
     */
    val tap: Channel<ScreenPoint>
        get() = _tap()

    private external fun _dragMove(): Channel<ScreenPoint>
    val dragMove: Channel<ScreenPoint>
        get() = _dragMove()

    private external fun _dragBegin(): Channel<DragBeginData>
    val dragBegin: Channel<DragBeginData>
        get() = _dragBegin()

    private external fun _dragEnd(): Channel<Unit>
    val dragEnd: Channel<Unit>
        get() = _dragEnd()

    private external fun _longTouch(): Channel<ScreenPoint>
    val longTouch: Channel<ScreenPoint>
        get() = _longTouch()

    private external fun _gestureManager(): GestureManager
    val gestureManager: GestureManager
        get() = _gestureManager()

    /**
     * Returns the Boolean given back by native code for that event pointer.
     */
    external fun processTouchEvent(eventPtr: Long): Boolean

    external fun addTouchPoint(pointerId: Int, pointerType: Int, x: Float, y: Float)

    external fun onDevicePpiChanged(devicePpi: DevicePpi)

    external fun cancel()
}
