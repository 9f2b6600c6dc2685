/*
 * Wraps a native widget handle; the caption, type and filters are fetched through native calls on
 * every access and are not cached.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Values for checkbox.
 */
public open class Widget internal constructor(
    handle: Long,
) : NativeObject(handle) {
    /**
     * Caption.
     */
    public val caption: String
        get() = _caption()

    /**
     * `WidgetType` of widget.
     */
    public val type: WidgetType
        get() = _type()

    /**
     * List of underlying filters.
     */
    public val filters: List<DynamicFilter>
        get() = _filters()

    private external fun _caption(): String

    private external fun _filters(): List<DynamicFilter>

    private external fun _type(): WidgetType

    public companion object
}
