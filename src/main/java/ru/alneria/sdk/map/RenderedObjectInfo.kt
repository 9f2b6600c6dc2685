package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Локация отрисовываемого на экране объекта.
 * @property closestViewportPoint Проекция искомой точки на экран
 * @property closestMapPoint Проекция искомой точки на карту
 * @property item Искомый объект
 */
data class RenderedObjectInfo(
    val closestViewportPoint: ScreenPoint,
    val closestMapPoint: GeoPointWithElevation,
    val item: RenderedObject,
) {
    /**
     * The empty companion is an attachment point for extension functions.
     */
    companion object
}
