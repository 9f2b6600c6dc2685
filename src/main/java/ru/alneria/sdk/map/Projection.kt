package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Класс для конвертации координат.
 */
class Projection internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * The instance wraps a native handle, so every conversion below runs in native code against
     * that handle.
     */
    companion object {}


    /**
     * Устанавливает соответствие между видимыми для пользователя координатами на экране и гео-координатами карты.
     * Более подробно работа с экранными координатами описана в [MapView].
     */
    external fun mapToScreen(point: GeoPoint): ScreenPoint

    /**
     * This overload accounts for the elevation of the point, so two points at the same latitude
     * and longitude can land on different screen positions.
     */
    external fun mapToScreen(point: GeoPointWithElevation): ScreenPoint

    /**
     * Устанавливает соответствие между видимыми для пользователя координатами на экране и гео-координатами карты.
     * Более подробно работа с экранными координатами описана в [MapView].
     */
    external fun screenToMap(point: ScreenPoint): GeoPoint


    /**
     * Переводит экранные координаты в координаты на карте (расчет происходит с ограничением
     * по границам мира - результат всегда будет в границах мира).
     * Более подробно работа с экранными координатами описана в [MapView].
     */
    external fun screenToMapClipped(point: ScreenPoint): GeoPoint
}
