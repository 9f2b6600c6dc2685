/*
 * View of a native HTTP cache: currentSize and maxSize call private external functions on every
 * access, holding no value here, and clear is forwarded natively.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

internal class HttpCacheManager(nativeHandle: Long) : NativeObject(nativeHandle) {

    companion object;

    private external fun _getCurrentSize(): Long

    val currentSize: Long
        get() = _getCurrentSize()

    private external fun _setMaxSize(value: Long)

    private external fun _getMaxSize(): Long

    var maxSize: Long
        get() = _getMaxSize()
        set(value) {
            _setMaxSize(value)
        }

    external fun clear()

}
