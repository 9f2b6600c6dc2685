package ru.alneria.sdk.map

/**
 * Текущий центр масштабирования
 */
enum class ScalingCenter(val value: Int) {
    /**
     * В качестве центра принимается текущая позиция зума (если она задана через ZoomToEvent)
     * либо центр пальца
     */
    EVENT_CENTER(0),

    /**
     * В качестве центра принимается центр экрана, либо результат процесса инерции,
     * если она выполняется в момент начала зума
     */
    MAP_POSITION(1),

    /**
     * Центрирование по гео-центру пальцев
     */
    GEO_POSITION(2);

    /**
     * Each entry carries an explicit value, so matching by value stays correct even if the entries
     * are reordered.
     */
    companion object
}
