package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Состояние карты для сохранения или восстановления.
 * Содержит такие параметры, как:
 * - Положение камеры
 * - Поведение камеры
 * - Состояние пробочного слоя
 *
 * @property showTraffic отображение/скрытие трафика
 * @property cameraPosition позиция камеры
 * @property cameraBehaviour поведение камеры
 */
class PackedMapState(handle: Long) : NativeObject(handle) {
    private external fun _showTraffic(): Boolean
    private external fun _setShowTraffic(value: Boolean)

    private external fun _cameraPosition(): CameraPosition
    private external fun _setCameraPosition(value: CameraPosition)

    private external fun _cameraBehaviour(): CameraBehaviour
    private external fun _setCameraBehaviour(value: CameraBehaviour)

    /**
     * Every property read and write goes straight to the native object, so values are never held
     * in Kotlin fields.
     */
    var showTraffic: Boolean
        get() = _showTraffic()
        set(value) {
            _setShowTraffic(value)
        }

    var cameraPosition: CameraPosition
        get() = _cameraPosition()
        set(value) {
            _setCameraPosition(value)
        }

    var cameraBehaviour: CameraBehaviour
        get() = _cameraBehaviour()
        set(value) {
            _setCameraBehaviour(value)
        }

    /**
     * toBytes and fromBytes are meant as a pair: bytes written by toBytes are what fromBytes reads
     * back to restore state.
     */
    external fun toBytes(): ByteArray

    companion object {
        @JvmStatic external fun fromBytes(bytes: ByteArray): PackedMapState
        /**
         * fromMap captures the current state of a live map, while of builds one from explicit
         * values.
         */
        @JvmStatic external fun fromMap(map: Map): PackedMapState
        @JvmStatic external fun of(position: CameraPosition, showTraffic: Boolean, cameraBehaviour: CameraBehaviour): PackedMapState
    }
}
