/*
 * Wraps a native handle; each read of searchQuery makes a fresh native call instead of caching.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

class PerformSearchHandler internal constructor(handle: Long) : NativeObject(handle) {
    private external fun _searchQuery(): SearchQuery

    /**
     * Search query
     *
     */
    val searchQuery: SearchQuery
        get() = _searchQuery()

    companion object
}
