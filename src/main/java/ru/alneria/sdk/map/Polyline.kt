package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Класс Polyline предоставляет объекты на карте,
 * которые состоят из объединенных сегментами точек.
 *
 * @see MapObject
 */
class Polyline : SimpleMapObject {
    /**
     * Wraps an existing native handle; the options constructor creates the native polyline, then
     * delegates here.
     */
    constructor(handle: Long) : super(handle) {}
    companion object {
        @JvmStatic private external fun _constructor(options: PolylineOptions): Long
    }

    /**
     * Конструктор ломанной
     */
    @JvmOverloads
    constructor(
        options: PolylineOptions
    ) : this(_constructor(options))

    private external fun _color(): Color

    private external fun _setColor(value: Color)

    /**
     * Dashed and gradient options are nullable; null means that styling is not applied.
     */
    private external fun _dashedPolylineOptions(): DashedPolylineOptions?

    private external fun _setDashedPolylineOptions(value: DashedPolylineOptions?)

    private external fun _gradientPolylineOptions(): GradientPolylineOptions?

    private external fun _setGradientPolylineOptions(value: GradientPolylineOptions?)

    /**
     * erasedPart is a fraction, for example 0.25 means a quarter of the line is erased; the range
     * is not checked here.
     */
    private external fun _erasedPart(): Double

    private external fun _setErasedPart(value: Double)

    private external fun _width(): LogicalPixel

    private external fun _setWidth(value: LogicalPixel)

    /**
     * Points are joined in list order, so n points give n - 1 segments.
     */
    private external fun _points(): List<GeoPoint>

    private external fun _setPoints(value: List<GeoPoint>)

    /**
     * Цвет ломанной.
     *
     * @see Color
     * @see PolylineOptions
     */
    var color: Color
        get() = _color()
        set(value) {
            _setColor(value)
        }

    /**
     * Опции для прерывистой ломанной.
     *
     * @see PolylineOptions
     */
    var dashedPolylineOptions: DashedPolylineOptions?
        get() = _dashedPolylineOptions()
        set(value) {
            _setDashedPolylineOptions(value)
        }

    /**
     * Опции для градиента ломанной.
     *
     * @see PolylineOptions
     */
    var gradientPolylineOptions: GradientPolylineOptions?
        get() = _gradientPolylineOptions()
        set(value) {
            _setGradientPolylineOptions(value)
        }

    /**
     * Процент стертой части ломанной (в диапазоне от 0.0 до 1.0).
     *
     * @see PolylineOptions
     */
    var erasedPart: Double
        get() = _erasedPart()
        set(value) {
            _setErasedPart(value)
        }

    /**
     * Толщина ломанной (в логических пикселях).
     */
    var width: LogicalPixel
        get() = _width()
        set(value) {
            _setWidth(value)
        }

    /**
     * Массив с координатами.
     *
     * @see GeoPoint
     */
    var points: List<GeoPoint>
        get() = _points()
        set(value) {
            // Replaces all points at once; every assignment crosses into native code.
            _setPoints(value)
        }
}
