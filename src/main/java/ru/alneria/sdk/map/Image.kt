package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Image held by native code.
 */
class Image(handle: Long) : NativeObject(handle) {
    /**
     * Holds only a native handle; the pixels stay on the native side.
     */
    companion object
}
