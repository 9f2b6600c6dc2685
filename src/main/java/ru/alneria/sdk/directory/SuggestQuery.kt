/*
 * Native suggest query made by SuggestQueryBuilder.build and passed to suggest.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Suggestions query.
 */
public class SuggestQuery internal constructor(handle: Long) : NativeObject(handle) {
    public companion object
}
