package ru.alneria.sdk.map

/**
 * Объект на карте с иконкой.
 */
public class Marker(
    handle: Long
) : SimpleMapObject(handle) {
    /**
     * The native object is created from the options, and its handle is passed to the primary
     * constructor.
     */
    public constructor(options: MarkerOptions) : this(_constructor(options))

    /**
     * Each external function reads or writes the native marker state behind the handle; the public
     * method is a thin wrapper around it.
     */
    private external fun _position(): ru.alneria.sdk.geometry.GeoPointWithElevation

    /**
     * Получить координаты маркера.
     */
    public fun getPosition(): ru.alneria.sdk.geometry.GeoPointWithElevation = _position()

    private external fun _setPosition(value: ru.alneria.sdk.geometry.GeoPointWithElevation)

    /**
     * Установить координаты маркера.
     */
    public fun setPosition(value: ru.alneria.sdk.geometry.GeoPointWithElevation): Unit = _setPosition(value)

    /**
     * Null means the marker has no icon.
     */
    private external fun _icon(): ru.alneria.sdk.map.Image?

    /**
     * Получить иконку маркера.
     */
    public fun getIcon(): ru.alneria.sdk.map.Image? = _icon()

    /**
     * Passing null removes the icon.
     */
    private external fun _setIcon(value: ru.alneria.sdk.map.Image?)

    /**
     * Установить иконку маркера.
     */
    public fun setIcon(image: ru.alneria.sdk.map.Image?): Unit = _setIcon(image)

    /**
     * The icon is scaled so that it has this width on screen.
     */
    private external fun _iconWidth(): ru.alneria.sdk.map.LogicalPixel

    /**
     * Получить ширину иконки для перемасштабирования.
     */
    public fun getIconWidth(): ru.alneria.sdk.map.LogicalPixel = _iconWidth()

    private external fun _setIconWidth(value: ru.alneria.sdk.map.LogicalPixel)

    /**
     * Установить ширину иконки для перемасштабирования.
     */
    public fun setIconWidth(value: ru.alneria.sdk.map.LogicalPixel): Unit = _setIconWidth(value)

    /**
     * Null means the icon keeps its screen orientation rather than turning with the map.
     */
    private external fun _iconMapDirection(): ru.alneria.sdk.map.MapDirection?

    /**
     * Получить `MapDirection`. Направление иконки маркера на карте.
     */
    public fun getIconMapDirection(): ru.alneria.sdk.map.MapDirection? = _iconMapDirection()

    private external fun _setIconMapDirection(value: ru.alneria.sdk.map.MapDirection?)

    /**
     * Установить `MapDirection`. Направление иконки маркера на карте.
     */
    public fun setIconMapDirection(direction: ru.alneria.sdk.map.MapDirection?): Unit = _setIconMapDirection(direction)

    private external fun _iconOpacity(): ru.alneria.sdk.map.Opacity

    /**
     * Получить прозрачность иконки.
     */
    public fun getIconOpacity(): ru.alneria.sdk.map.Opacity = _iconOpacity()

    private external fun _setIconOpacity(value: ru.alneria.sdk.map.Opacity)

    /**
     * Установить прозрачность иконки.
     */
    public fun setIconOpacity(value: ru.alneria.sdk.map.Opacity): Unit = _setIconOpacity(value)

    private external fun _iconAnimationMode(): ru.alneria.sdk.map.AnimationMode

    /**
     * Получить режим отображения анимированной иконки.
     */
    public fun getIconAnimationMode(): ru.alneria.sdk.map.AnimationMode = _iconAnimationMode()

    private external fun _setIconAnimationMode(value: ru.alneria.sdk.map.AnimationMode)

    /**
     * Установить режим отображения анимированной иконки.
     */
    public fun setIconAnimationMode(value: ru.alneria.sdk.map.AnimationMode): Unit =
        _setIconAnimationMode(value)

    private external fun _setText(value: String)

    /**
     * Установить текст лейбла.
     */
    public fun setText(value: String): Unit = _setText(value)

    private external fun _text(): String

    /**
     * Получить текст лейбла.
     */
    public fun getText(): String = _text()

    private external fun _anchor(): ru.alneria.sdk.map.Anchor

    /**
     * Получить якорь с двумя координатами, обозначающий точку начала координат иконки.
     */
    public fun getAnchor(): ru.alneria.sdk.map.Anchor = _anchor()

    /**
     * The anchor sets which point of the icon sits at the marker position.
     */
    private external fun _setAnchor(value: ru.alneria.sdk.map.Anchor)

    /**
     * Установить локальное смещение начала координат иконки.
     */
    public fun setAnchor(value: ru.alneria.sdk.map.Anchor): Unit = _setAnchor(value)

    /**
     * Only draggable markers can be moved by holding them.
     */
    private external fun _isDraggable(): Boolean

    /**
     * Есть ли возможность перетаскивать маркер, удерживая его.
     */
    public fun isDraggable(): Boolean = _isDraggable()

    private external fun _setDraggable(value: Boolean)

    /**
     * Установить параметр перетаскивания маркера, удерживая его.
     */
    public fun setDraggable(value: Boolean): Unit = _setDraggable(value)

    /**
     * When set, the marker appears with an animation instead of showing at once.
     */
    private external fun _animatedAppearance(): Boolean

    /**
     * Получить флаг анимирования появления маркера.
     */
    public fun getAnimatedAppearance(): Boolean = _animatedAppearance()

    private external fun _setAnimatedAppearance(value: Boolean)

    /**
     * Установить флаг анимирования появления маркера.
     */
    public fun setAnimatedAppearance(enable: Boolean): Unit = _setAnimatedAppearance(enable)

    private external fun _textStyle(): ru.alneria.sdk.map.TextStyle

    /**
     * Получить стиль лейбла.
     */
    public fun getTextStyle(): ru.alneria.sdk.map.TextStyle = _textStyle()

    private external fun _setTextStyle(value: ru.alneria.sdk.map.TextStyle)

    /**
     * Установить стиль лейбла.
     */
    public fun setTextStyle(value: ru.alneria.sdk.map.TextStyle): Unit = _setTextStyle(value)

    public companion object {
        // The options are handed to native code, which returns the handle of the new marker.
        @JvmStatic
        private external fun _constructor(options: MarkerOptions): Long
    }
}
