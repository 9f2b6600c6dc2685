package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
Элемент в виджете [CheckableItemsGroup], который выводит в текст список всех своих активных свойств
*/
public class CheckableGroupedItem internal constructor(nativeHandle: Long) :
    NativeObject(nativeHandle) {
    /** Текст элемента */
    public val text: String get() = _text()

    /** Значения значений-наследников данного элемента */
    public val values: List<String> get() = _values()

    /** Включен ли элемент */
    public var isChecked: Boolean
        get() = _isChecked()
        set(checked) = _setChecked(checked)

    /**
     * Each property getter calls native code on every access and nothing is stored in Kotlin, so
     * two reads may differ.
     */
    private external fun _text(): String

    private external fun _values(): List<String>

    private external fun _isChecked(): Boolean

    /**
     * The setter passes straight to native code and holds no Kotlin-side copy of the state.
     */
    private external fun _setChecked(checked: Boolean): Unit

    public companion object
}
