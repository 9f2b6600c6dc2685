package ru.alneria.sdk.directory

/** Тип элемента [CheckableItem] */
public enum class CheckableItemType(public val `value`: Int) {
    /** Простой элемент списка */
    SIMPLE(0),
    /** Сгруппированный элемент */
    GROUP(1);

    /**
     * The companion is left empty so extensions can target CheckableItemType.Companion.
     */
    public companion object
}
