/*
 * Wraps a native search query handle; SearchQueryBuilder.build produces it.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

public class SearchQuery(handle: Long) : NativeObject(handle) {
    public companion object
}
