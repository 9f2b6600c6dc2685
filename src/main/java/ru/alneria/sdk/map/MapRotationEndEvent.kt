/*
 * Wraps a native rotation-end event that carries no data, created natively with no arguments.
 */
package ru.alneria.sdk.map

/**
 * Остановлено вращение карты.
 */
public class MapRotationEndEvent internal constructor(ptr: Long) : Event(ptr) {

    public constructor() : this(_constructor())

    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
