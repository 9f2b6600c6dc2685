package ru.alneria.sdk.directory

/**
Элементы, объединенные в группу в виджете, которые будут скрыты или показаны, в зависимости от
того, включен ли переключатель, которому они принадлежат.
*/
public class CheckableItemsGroup internal constructor(nativeHandle: Long) :
        Widget(nativeHandle) {
    /** Множество вложенных фильтров */
    public val items: List<CheckableItem> get() = _items()

    /**
     * The list is fetched from native code on every read of items and is not stored in this class.
     */
    private external fun _items(): List<CheckableItem>

    public companion object
}
