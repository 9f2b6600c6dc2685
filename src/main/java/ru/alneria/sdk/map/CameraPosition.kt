package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Параметры положения камеры
 *
 * @property point координата центра камеры
 *
 * @property zoom уровень увеличения карты
 *
 * @property tilt **[READONLY]** угол наклона
 *
 * @property bearing **[READONLY]** текущее значение с учетом компенсации наклона
 */
data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom,
    val tilt: Tilt = Tilt(0.0f),
    val bearing: Bearing = Bearing(0.0)
) {
    /**
     * Tilt and bearing default to zero, so a position built from point and zoom alone looks
     * straight down with no rotation.
     */
    companion object
}
