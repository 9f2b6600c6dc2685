package ru.alneria.sdk.map

/**
 * Состояние камеры карты.
 *
 * @property BUSY камера в активном состоянии (пользователь управляет маипом)
 *
 * @property FLY камера в режиме программной анимации (полёт на новую позицию)
 *
 * @property FREE камера в обычном состоянии
 */
enum class CameraState(val value: Int) {
    /**
     * Integer codes are shared with native code, and BUSY is zero.
     */
    BUSY(0),
    FLY(1),
    FREE(2);

    companion object
}
