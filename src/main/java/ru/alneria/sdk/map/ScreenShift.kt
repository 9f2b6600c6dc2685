package ru.alneria.sdk.map

/**
 * Смещение на экране.
 */
data class ScreenShift (
    /** Смещение по оси X */
    val dx: Float = 0.0f,
    /** Смещение по оси Y */
    val dy: Float = 0.0f,
) {
    /**
     * Both components default to 0, so ScreenShift() means no shift.
     */
    companion object {}
}
