package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
Элемент в виджете [CheckableItemsGroup] где существуют множества взаимоисключающих параметров из одного набора
*/
public open class CheckableItem internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    /** Тип вложенного фильтра */
    public val filterType: FilterType get() = _filterType()

    /** Тип элемента */
    public val type: CheckableItemType get() = _type()

    /**
     * Both properties read from native code on every access instead of keeping values in Kotlin.
     */
    private external fun _filterType(): FilterType

    private external fun _type(): CheckableItemType

    /**
     * This stays empty so extensions can be declared on CheckableItem.Companion.
     */
    public companion object
}
