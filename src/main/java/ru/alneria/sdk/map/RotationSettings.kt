package ru.alneria.sdk.map

/**
 * Настройки распознавания жеста вращения
 */
data class RotationSettings(
    /** Минимальный угол между текущим и предыдущим положениями для регистрации вращения */
    val angleDiffDeg: Float,

    /** Минимальная дистанция от центра вращения до точки для регистрации вращения */
    val distanceDiffMm: Float,

    /** Минимальный угол между начальным и текущим положениями жестов для регистрации вращения в момент масштабирования */
    val angleDiffInScalingDeg: Float,

    /** Минимальная дистанция от центра масштабирования до точки для регистрации вращения в момент масштабирования */
    val distanceDiffInScalingMm: Float
) {
    /**
     * Kept empty so extension members can be declared on the companion and called as
     * RotationSettings.name.
     */
    companion object {}
}
