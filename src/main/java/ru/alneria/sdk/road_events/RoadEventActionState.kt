package ru.alneria.sdk.road_events

/**
 * Состояние [RoadEventAction].
 *
 * @property value числовое значение состояния.
 */
enum class RoadEventActionState(
    val value: Int
) {
    /**
     * Действие выполнено.
     */
    SET(0),

    /**
     * Действие не выполнено.
     */
    NOT_SET(1);

    /**
     * Empty companion object, present so extensions can be declared on the type.
     */
    companion object
}
