package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Every property goes to the native object on each access. Nothing is cached on the Kotlin side,
 * so two reads may differ.
 */
class SimpleClusterObject
/**
 * Wraps an already existing native cluster. No constructor here creates a new one.
 */
constructor (
    /** Базовый конструктор для NativeObject. */
    nativePointer: Long,
) : MapObject(nativePointer) {
    /** Метка, которая отображается над иконкой */
    var text: String get() = _text()
    set(value) = _setText(value)

    /** Стиль текста метки */
    var textStyle: TextStyle get() = _textStyle()
    set(value) = _setTextStyle(value)

    /** Непрозрачность иконки */
    var iconOpacity: Opacity get() = _iconOpacity()
    set(value) = _setIconOpacity(value)

    /** Ширина, до которой нужно скалировать изображение.
     *  Если не задана, то иконка отображается исходя из плотности экрана устройства. */
    var iconWidth: LogicalPixel get() = _iconWidth()
    set(value) = _setIconWidth(value)

    /** Ориентация иконки на карте */
    var iconMapDirection: MapDirection? get() = _iconMapDirection()
    set(value) = _setIconMapDirection(value)

    /** Z-индекс относительно других [объектов карты][MapObject] */
    var zIndex: ZIndex get() = _zIndex()
    set(value) = _setZIndex(value)

    /** Точка привязки иконки и текста кластера на карте */
    var anchor: Anchor get() = _anchor()
    set(value) = _setAnchor(value)

    /** Позиция кластера на карте */
    val position: GeoPointWithElevation get() = _position()

    /** Количество объектов в кластере */
    val objectCount: Int get() = _objectCount()

    /** Объекты на карте, которые входят в состав кластера */
    val objects: List<SimpleMapObject> get() = _objects()

    /** Включена ли анимация появления */
    var animatedAppearance: Boolean get() = _animatedAppearance()
    set(value) = _setAnimatedAppearance(value)

    /** Устанавливает иконку кластера */
    external fun setIcon(
        icon: Image
    )

    private external fun _text(): String

    private external fun _setText(text: String)

    private external fun _textStyle(): TextStyle

    private external fun _setTextStyle(textStyle: TextStyle)

    private external fun _iconOpacity(): Opacity

    private external fun _setIconOpacity(iconOpacity: Opacity)

    private external fun _iconWidth(): LogicalPixel

    private external fun _setIconWidth(iconWidth: LogicalPixel)

    // This getter and its setter are the only nullable pair here. Null is passed to and from
    // native as is.
    private external fun _iconMapDirection(): MapDirection?

    private external fun _setIconMapDirection(iconMapDirection: MapDirection?)

    private external fun _zIndex(): ZIndex

    private external fun _setZIndex(zIndex: ZIndex)

    private external fun _anchor(): Anchor

    private external fun _setAnchor(anchor: Anchor)

    // position, objectCount and objects have no setters and can only be read.
    private external fun _position(): GeoPointWithElevation

    private external fun _objectCount(): Int

    // Each read of objects makes a new native call. When iterating, read it once into a local.
    private external fun _objects(): List<SimpleMapObject>

    private external fun _animatedAppearance(): Boolean

    private external fun _setAnimatedAppearance(animatedAppearance: Boolean)

    companion object {}
}
