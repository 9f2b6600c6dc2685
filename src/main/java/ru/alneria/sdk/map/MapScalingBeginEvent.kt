/*
 * Wraps a native scaling-begin event. The public constructor builds the native object from a
 * direction, and direction is fetched from native code on each read.
 */
package ru.alneria.sdk.map

/**
 * Начато масштабирование карты.
 */
public class MapScalingBeginEvent internal constructor(ptr: Long) : Event(ptr) {

    /**
     * Направление масштабирования.
     */
    public val direction: MapScalingDirection
        get() = _direction()

    public constructor(inDirection: MapScalingDirection) : this(_constructor(inDirection))

    private external fun _direction(): MapScalingDirection

    companion object {
        @JvmStatic
        private external fun _constructor(direction: MapScalingDirection): Long
    }
}
