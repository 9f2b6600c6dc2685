package ru.alneria.sdk.map

/**
 * Состояние слежения камерой.
 *
 * @property OFF слежение выключено
 *
 * @property FOLLOW_POSITION слежение, при котором камера переходит
 * в центр текущей геопозиции при её изменении
 *
 * @property FOLLOW_DIRECTION слежение, при котором камера переходит
 * в центр текущей геопозиции и разворачивается в соответствии с
 * изменениями азимута телефона
 */
enum class CameraFollowState(val value: Int) {
    /**
     * Each entry carries an explicit integer for the native side, and it is independent of
     * declaration order.
     */
    OFF(0),
    FOLLOW_POSITION(1),
    /**
     * The highest mode, which adds rotation by heading on top of position following.
     */
    FOLLOW_DIRECTION(2);

    companion object
}
