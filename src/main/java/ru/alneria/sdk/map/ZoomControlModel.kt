/*
 * Native-backed zoom button model for a given map: it exposes each button's availability as a
 * stateful channel and receives press state changes from the view.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

class ZoomControlModel(handle: Long) : NativeObject(handle) {
    constructor(map: Map) : this(_constructor(map))

    companion object {
        @JvmStatic
        private external fun _constructor(map: Map): Long
    }

    /**
     * Потоковый канал, показывающий доступность кнопок.
     */
    external fun isEnabled(button: ZoomControlButton): StatefulChannel<Boolean>

    /**
     * Передает факт нажатия пользователем на кнопку.
     */
    external fun setPressed(button: ZoomControlButton, pressed: Boolean)
}
