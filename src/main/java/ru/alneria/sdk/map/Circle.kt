package ru.alneria.sdk.map

import ru.alneria.sdk.Meter
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Круг.
 *
 * Круг с центром в заданной точке и заданным в метрах радиусом.
 *
 * @property position двумерная точка.
 * @property radius радиус круга.
 * @property color заливка круга.
 * @property strokeColor цвет обводки круга.
 * @property strokeWidth ширина обводки круга.
 * @property dashedStrokeOptions настройки пунктирной линии.
 */
class Circle internal constructor(handle: Long) : SimpleMapObject(handle) {
    /**
     * Конструктор для круга.
     *
     * @param options Настройки для базовой фигуры.
     */
    constructor(options: CircleOptions) : this(_constructor(options))

    /**
     * Every property reads from and writes to the native object on each access, and no value is
     * cached in Kotlin.
     */
    var position: GeoPoint
        get() = _position()
        set(value) = _setPosition(value)

    /**
     * The radius is in meters on the ground, not screen pixels, so its size on screen changes with
     * zoom.
     */
    var radius: Meter
        get() = _radius()
        set(value) = _setRadius(value)

    var color: Color
        get() = _color()
        set(value) = _setColor(value)

    var strokeColor: Color
        get() = _strokeColor()
        set(value) = _setStrokeColor(value)

    /**
     * Stroke width is in logical pixels, so it stays the same on screen at any zoom.
     */
    var strokeWidth: LogicalPixel
        get() = _strokeWidth()
        set(value) = _setStrokeWidth(value)

    /**
     * Null means a solid stroke, and setting null removes any dash pattern.
     */
    var dashedStrokeOptions: DashedStrokeCircleOptions?
        get() = _dashedStrokeOptions()
        set(value) = _setDashedStrokeOptions(value)

    private external fun _position(): GeoPoint

    private external fun _setPosition(position: GeoPoint)

    private external fun _radius(): Meter

    private external fun _setRadius(radius: Meter)

    private external fun _color(): Color

    private external fun _setColor(color: Color)

    private external fun _strokeColor(): Color

    private external fun _setStrokeColor(color: Color)

    private external fun _strokeWidth(): LogicalPixel

    private external fun _setStrokeWidth(width: LogicalPixel)

    private external fun _dashedStrokeOptions(): DashedStrokeCircleOptions?

    private external fun _setDashedStrokeOptions(options: DashedStrokeCircleOptions?)

    /**
     * Native constructor builds the circle from the options and returns the handle that the
     * internal constructor wraps.
     */
    companion object {
        @JvmStatic
        private external fun _constructor(options: CircleOptions): Long
    }
}
