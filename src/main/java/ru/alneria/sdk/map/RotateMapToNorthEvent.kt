package ru.alneria.sdk.map

/**
 * Поворот карты к северу.
 * Данное событие используется для возвращения ориентации карты к своей
 * начальной ориентации, т.е. к северу, когда Y-ось направлена вверх.
 */
class RotateMapToNorthEvent : Event {
    /**
     * The public constructor creates a native event and wraps the handle it returns.
     */
    constructor() : this(_constructor())

    /**
     * The internal constructor wraps a handle that already exists in native code.
     */
    internal constructor(handle: Long) : super(handle)

    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
