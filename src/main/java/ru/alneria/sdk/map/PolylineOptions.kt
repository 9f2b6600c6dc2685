package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Параметры линии на карте.
 * @property points Геокоординаты точек.
 * @property width Толщина линии. По умолчанию 1.0.
 * @property color Цвет линии. По умолчанию `Color()`.
 * @property erasedPart Стертая часть линии в долях единицы. По умолчанию 0.0.
 * @property dashedPolylineOptions Параметры пунктирной линии, по умолчанию не задано.
 * @property gradientPolylineOptions Параметры градиентной линии, по умолчанию не задано.
 * @property visible Признак видимости, по умолчанию true.
 * @property userData Пользовательские данные, можно использовать для удобства сопоставления
 * собственных сущностей с объектом на карте.
 * @property zIndex Z-Индекс. По умолчанию `ZIndex(0)`.
 * @property levelId идентификатор уровня этажа, к которому привязан объект. По умолчанию null.
 */
data class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1f),
    val color: Color = Color(),
    val erasedPart: Double = 0.0,
    val dashedPolylineOptions: DashedPolylineOptions? = null,
    val gradientPolylineOptions: GradientPolylineOptions? = null,
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val levelId: LevelId? = null
) {
    /**
     * The empty companion object exists so callers can attach extension functions to
     * PolylineOptions itself; it holds no state of its own.
     */
    companion object
}
