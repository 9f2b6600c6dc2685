package ru.alneria.sdk.road_events

/**
 * Тип [RoadEventAction].
 *
 * @property value числовое значение типа.
 */
enum class RoadEventActionType(val value: Int) {
    /**
     * Поставить лайк.
     */
    LIKE(0),

    /**
     * Поставить дизлайк.
     */
    DISLIKE(1),

    /**
     * Верно.
     */
    CONFIRMATION(2),

    /**
     * Неверно.
     */
    DISPROOF(3);

    /**
     * Empty companion object, present so extensions can be declared on the type.
     */
    companion object
}
