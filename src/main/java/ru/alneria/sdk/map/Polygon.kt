/*
 * Wraps a native polygon map object: the options constructor hands PolygonOptions to native code,
 * which returns a handle passed up to SimpleMapObject. Fill color, stroke color, stroke width and
 * contours are not stored in Kotlin; each property getter and setter calls a matching native
 * function.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Объект, представляющий полигон на карте.
 *
 * @see MapObject
 */
class Polygon : SimpleMapObject {
    /**
     * Wraps an existing native polygon by its handle; the options constructor also ends here once
     * native code returns a handle.
     */
    constructor(handle: Long) : super(handle) {}
    companion object {
        @JvmStatic private external fun _constructor(options: PolygonOptions): Long
    }

    /**
     * Конструктор полигона.
     */
    @JvmOverloads
    constructor(
        options: PolygonOptions
    ) : this(_constructor(options))

    private external fun _color(): Color

    private external fun _setColor(value: Color)

    private external fun _strokeColor(): Color

    private external fun _setStrokeColor(value: Color)

    private external fun _strokeWidth(): LogicalPixel

    private external fun _setStrokeWidth(value: LogicalPixel)

    /**
     * Contours come back as a list of point lists, one inner list per contour.
     */
    private external fun _contours(): List<List<GeoPoint>>

    private external fun _setContours(value: List<List<GeoPoint>>)

    /**
     * Цвет контуров полигона.
     *
     * @see Color
     */
    var color: Color
        get() = _color()
        set(value) {
            _setColor(value)
        }

    /**
     * Цвет границы полигона.
     *
     * @see Color
     */
    var strokeColor: Color
        get() = _strokeColor()
        set(value) {
            _setStrokeColor(value)
        }

    /**
     * Толщина обводки полигона.
     */
    var strokeWidth: LogicalPixel
        get() = _strokeWidth()
        set(value) {
            _setStrokeWidth(value)
        }

    /**
     * Массив с координатами.
     */
    var contours: List<List<GeoPoint>>
        get() = _contours()
        set(value) {
            _setContours(value)
        }
}
