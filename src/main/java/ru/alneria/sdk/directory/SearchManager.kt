/*
 * Wraps a native handle and exposes search, suggest and lookups by directory object id or string
 * id, each returning a Future. createOnlineManager builds an online instance from an SDK Context.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class SearchManager(nativeObject: Long) : NativeObject(nativeObject) {
    external fun search(query: SearchQuery): Future<SearchResult>

    external fun suggest(query: SuggestQuery): Future<SuggestResult>

    external fun searchByDirectoryObjectId(id: DgisObjectId): Future<DirectoryObject>

    external fun searchById(id: String): Future<DirectoryObject>

    companion object {
        @JvmStatic
        external fun createOnlineManager(context: Context): SearchManager
    }
}
