/*
 * Widget kinds, each with an integer code in value.
 */
package ru.alneria.sdk.directory

/**
 * `WidgetType` types.
 */
public enum class WidgetType(
    /** Value. */
    public val value: Int,
) {
    CHECKBOX(0),
    CHECKABLE_ITEM_GROUP(1),
    RANGE(2);

    public companion object
}
