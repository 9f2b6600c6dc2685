/*
 * Wraps a native handle and exposes its query text, which is read again from native code on every
 * access.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

class IncompleteTextHandler internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    companion object 

    val queryText: String
        get() = _queryText()

    private external fun _queryText(): String

}
