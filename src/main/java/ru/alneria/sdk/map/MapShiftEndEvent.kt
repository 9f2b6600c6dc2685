package ru.alneria.sdk.map

/**
 * Остановлено смещение в пределах отображаемой области.
 */
public class MapShiftEndEvent internal constructor(ptr: Long) : Event(ptr) {

    /**
     * This event carries no data, and the constructor only creates its native handle.
     */
    public constructor() : this(_constructor())

    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
