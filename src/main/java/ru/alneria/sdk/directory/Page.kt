/*
 * Gives one page of directory objects, and fetchNextPage and fetchPrevPage each return a Future of
 * a neighbouring Page.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class Page internal constructor(nativeRef: Long) : NativeObject(nativeRef) {

    val items: List<DirectoryObject>
        get() = _items()
    private external fun _items(): List<DirectoryObject>

    external fun fetchNextPage(): Future<Page>

    external fun fetchPrevPage(): Future<Page>

    companion object

}
