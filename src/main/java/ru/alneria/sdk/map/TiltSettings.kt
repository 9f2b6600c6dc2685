package ru.alneria.sdk.map

/**
 * Настройки поведения наклона.
 */
data class TiltSettings(
    /** Длина чувствительности для 1 градуса в мм. */
    val lenOnDegreeMm: Float,
    /** Максимальный угол отклонения камеры вбок в градусах. */
    val horizontalSwerveDeg: Float,
    /** Максимальный угол отклонения камеры по вертикали в градусах. */
    val verticalSwerveDeg: Float,
    /** Порог в мм. */
    val thresholdMm: Float,
    /**
     * Максимальное отклонение от параллелей в градусах.
     */
    val maxParallelsDeviationDeg: Float,
) {
    /**
     * The empty companion object lets extension members be declared on TiltSettings.Companion.
     */
    companion object
}
