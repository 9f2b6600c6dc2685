package ru.alneria.sdk.road_events

/**
 * Текущая информация о [RoadEventAction].
 *
 * @property state состояние действия.
 * @property count количество; может быть `null`.
 */
data class RoadEventActionInfo(
    val state: RoadEventActionState,
    val count: Int?
) {
    /**
     * Empty companion object, present so extensions can be declared on the type.
     */
    companion object
}
