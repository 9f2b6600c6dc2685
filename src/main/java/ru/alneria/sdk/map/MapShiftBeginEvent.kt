/*
 * Wraps a native shift-begin event. The public constructor creates the native object from a
 * direction, and direction is read from native code on each access.
 */
package ru.alneria.sdk.map

/**
 * Начато смещение в пределах отображаемой области.
 */
public class MapShiftBeginEvent internal constructor(ptr: Long) : Event(ptr) {

    /**
     * Направление смещения.
     */
    public val direction: MapShiftDirection
        get() = _direction()

    public constructor(inDirection: MapShiftDirection) : this(_constructor(inDirection))

    private external fun _direction(): MapShiftDirection

    companion object {
        @JvmStatic
        private external fun _constructor(direction: MapShiftDirection): Long
    }
}
