package ru.alneria.sdk.map

/**
 * Точка на экране
 * @param [x] Координата по оси X
 * @param [y] Координата по оси Y
 */
data class ScreenPoint (
    val x: Float = 0.0f,
    val y: Float = 0.0f,
) {
    /**
     * Both coordinates default to 0, so ScreenPoint() is the origin.
     */
    companion object {}
}
