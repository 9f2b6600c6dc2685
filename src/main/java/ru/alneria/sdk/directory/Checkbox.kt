package ru.alneria.sdk.directory

/**
Переключатель для фильтра
*/
public class Checkbox internal constructor(nativeHandle: Long) :
        Widget(nativeHandle) {
    /** Тип вложенного фильтра */
    public val filterType: FilterType get() = _filterType()

    /** Значения фильтра */
    public val values: List<String> get() = _values()

    /** Текст, отображаемый в выключенном состоянии */
    public val uncheckedText: String get() = _uncheckedText()

    /** Текст, отображаемый в включенном состоянии */
    public val checkedText: String get() = _checkedText()

    /** Включен ли переключатель */
    public var isChecked: Boolean
        get() = _isChecked()
        set(checked) = _setChecked(checked)

    /**
     * Every property reads native state on each access, so read isChecked before choosing between
     * checkedText and uncheckedText.
     */
    private external fun _filterType(): FilterType

    private external fun _values(): List<String>

    private external fun _uncheckedText(): String

    private external fun _checkedText(): String

    private external fun _isChecked(): Boolean

    /**
     * Writing isChecked goes straight to native code, and the next read of isChecked fetches the
     * value again.
     */
    private external fun _setChecked(checked: Boolean): Unit

    public companion object
}
