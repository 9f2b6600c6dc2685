/*
 * Checkable item backed by native code; reading items fetches its grouped child items through an
 * external call every time.
 */
package ru.alneria.sdk.directory

class GroupCheckableItem internal constructor(nativeHandle: Long) : CheckableItem(nativeHandle) {
    companion object 

    val items: List<CheckableGroupedItem>
        get() = _items()

    private external fun _items(): List<CheckableGroupedItem>

}
