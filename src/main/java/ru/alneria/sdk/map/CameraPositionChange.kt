package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Изменения параметров положения камеры.
 *
 * @property point координата центра камеры [GeoPoint], или null, если менять не нужно.
 *
 * @property zoom уровень увеличения карты [Zoom], или null, если менять не нужно.
 *
 * @property tilt угол наклона карты к горизонту [Tilt], или null, если менять не нужно.
 *
 * @property bearing поворачивает карту так, чтобы задать направление “вверх”,
 * или null, если менять не нужно.
 */
data class CameraPositionChange (
    val point: GeoPoint? = null,
    val zoom: Zoom? = null,
    val tilt: Tilt? = null,
    val bearing: Bearing? = null
) {
    /**
     * Every field defaults to null, so an instance built with no arguments changes nothing.
     */
    companion object
}
