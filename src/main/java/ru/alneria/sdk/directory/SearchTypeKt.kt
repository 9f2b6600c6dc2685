/*
 * Maps a search type to a SearchManager; each yields an online manager.
 */
@file:JvmName("SearchTypeKt")

package ru.alneria.sdk.directory

import ru.alneria.sdk.Context

internal fun SearchType.searchManager(context: Context): SearchManager {
    return SearchManager.createOnlineManager(context)
}
