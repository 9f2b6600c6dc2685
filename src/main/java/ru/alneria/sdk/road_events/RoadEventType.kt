package ru.alneria.sdk.road_events

/**
 * Тип события.
 */
enum class RoadEventType(val value: Int) {
    /**
     * ДТП.
     */
    ACCIDENT(0),

    /**
     * Дорожные работы.
     */
    ROAD_WORKS(1),

    /**
     * Камера контроля ПДД.
     */
    CAMERA(2),

    /**
     * Комментарий о дорожной ситуации.
     */
    COMMENT(3),

    /**
     * Об ограничениях движения.
     */
    ROAD_RESTRICTION(4),

    /**
     * Прочее.
     */
    OTHER(5);

    /**
     * The empty companion object lets extensions be attached as RoadEventType.Companion members.
     * Each value carries a fixed integer code that must stay in step with the native side.
     */
    companion object
}
