package ru.alneria.sdk.map

/**
 * Центр поворота карты.
 */
enum class RotationCenter(val value: Int) {
    /**
     * Центр события.
     */
    EVENT_CENTER(0),

    /**
     * Текущая позиция на экране.
     */
    MAP_POSITION(1),

    /**
     * Текущая гео-позиция в центре экрана.
     */
    GEO_POSITION(2);

    /**
     * The value field is the integer carried for each center, from 0 to 2.
     */
    companion object {}
}
