/*
 * Wraps a native rotation-begin event. The public constructor creates the native object from a
 * direction, and direction is read from native code on each access.
 */
package ru.alneria.sdk.map

/**
 * Начато вращение карты.
 */
public class MapRotationBeginEvent internal constructor(ptr: Long) : Event(ptr) {

    /**
     * Направление вращения.
     */
    public val direction: MapRotationDirection
        get() = _direction()

    public constructor(inDirection: MapRotationDirection) : this(_constructor(inDirection))

    private external fun _direction(): MapRotationDirection

    companion object {
        @JvmStatic
        private external fun _constructor(direction: MapRotationDirection): Long
    }
}
