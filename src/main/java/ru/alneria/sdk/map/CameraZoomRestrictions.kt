package ru.alneria.sdk.map

/**
 * Ограничения на зум камеры.
 *
 * @property minZoom минимальный зум камеры
 * @property maxZoom максимальный зум камеры
 *
 * Пара ограничений на значения зума камеры, которые пользователь сможет установить на карте.
 */
data class CameraZoomRestrictions(
    val minZoom: Zoom = Zoom(0.0f),
    val maxZoom: Zoom = Zoom(20.0f)
) {
    /**
     * The defaults allow zoom from 0 to 20, and nothing here checks that the minimum is at most
     * the maximum.
     */
    companion object
}
