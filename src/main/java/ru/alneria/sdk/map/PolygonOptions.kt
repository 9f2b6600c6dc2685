package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Опции для объекта полигона.
 */
data class PolygonOptions(
    /** Массив контуров полигона */
    val contours: List<List<GeoPoint>>,
    /** Цвет данного полигона, значение по умолчанию `Color()` */
    val color: Color = Color(),
    /** Толщина границы полигона (в логических пикселях), значение по умолчанию `0` */
    val strokeWidth: LogicalPixel = LogicalPixel(0.0F),
    /** Цвет границы полигона, значение по умолчанию `Color()` */
    val strokeColor: Color = Color(),
    /** Видимость полигона, значение по умолчанию `true` (видимый) */
    val visible: Boolean = true,
    /** Произвольные данные, которые можно ассоциировать с объектом полигона */
    val userData: Any? = null,
    /**
     * Отрисовочный z-index, значение по умолчанию `ZIndex(0)`.
     *
     * Объекты с более высоким z-index отрисовываются поверх объектов с более низким.
     *
     * @see ZIndex
     */
    val zIndex: ZIndex = ZIndex(0),
    /**
     * Уровень видимости объекта.
     */
    val levelId: LevelId? = null,
) {
    /**
     * Empty companion object so extension functions can be declared on the type itself.
     */
    companion object
}
