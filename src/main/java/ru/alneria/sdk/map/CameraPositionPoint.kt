package ru.alneria.sdk.map

/**
 * Точка положения камеры.
 *
 * Координаты точки положения камеры задаются в процентном соотношении относительно
 * доступной для карты области экрана, значения по умолчанию задают
 * точку в центре экрана.
 *
 * @property x координата центра камеры по ширине относительно левого края доступной для карты
 * области экрана.
 *
 * @property y координата центра камеры по высоте относительно верха доступной для карты
 * области экрана.
 */
data class CameraPositionPoint(
    val x: Float = 0.5f,
    val y: Float = 0.5f
) {
    /**
     * Fractions of the map area run from 0 to 1, so the default 0.5, 0.5 is the centre and 0, 0 is
     * the top-left corner.
     */
    companion object
}
