package ru.alneria.sdk.directory

/**
 * Информация о доступности и состояние станции.
 */
data class Aggregate(
    /**
     * Количество свободных разъемов для зарядки.
     */
    val connectorsFree: Short,
    /**
     * Количество всех разъемов на станции.
     */
    val connectorsTotal: Short,
    /**
     * Флаг активности станции. Возможные значения:
     * * true - станция доступна для бронирования разъема,
     * * false - бронирование разъема невозможно.
     */
    val isActive: Boolean,
    /**
     * Флаг занятости станции. Возможные значения:
     * * true - в данный момент станция занята (заряжает авто),
     * * false - станция не занята.
     */
    val isBusy: Boolean,
    /**
     * Мощность зарядной станции в кВт.
     */
    val power: Short
) {
    /**
     * Empty companion lets extension functions be attached to Aggregate itself.
     */
    companion object {}
}
