package ru.alneria.sdk.map

/**
 * Настройки для определения намерения пользователя при использовании зум-жеста
 */
data class ScalingSettings(
    /** Минимальное отклонение масштаба от единицы, для применения центрирования по позиции карты */
    val scaleRatioThreshold: Float,

    /** Минимальное отклонение масштаба от единицы, для применения центрирования по гео-позиции */
    val scaleRatioThresholdInRotation: Float
) {
    /**
     * Both thresholds are deviations of the scale ratio from 1. For example, 0.1 is reached at
     * ratio 1.1 or 0.9.
     */
    companion object {}
}
