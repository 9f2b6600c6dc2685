package ru.alneria.sdk.directory

/**
 * Check item with several values (filters).
 */
public class SimpleCheckableItem internal constructor(
    handle: Long
) : CheckableItem(handle) {
    /**
     * Item text.
     */
    public val text: String
        get() = _text()

    /**
     * List of values.
     */
    public val values: List<String>
        get() = _values()

    /**
     * If true, item is checked.
     */
    public var isChecked: Boolean
        get() = _isChecked()
        set(value) = _setChecked(value)

    /**
     * Every property getter calls into native code on each access, so nothing is cached on the
     * Kotlin side.
     */
    private external fun _isChecked(): Boolean

    /**
     * Setting isChecked writes through to the native item right away.
     */
    private external fun _setChecked(value: Boolean)

    private external fun _text(): String

    private external fun _values(): List<String>

    public companion object
}
