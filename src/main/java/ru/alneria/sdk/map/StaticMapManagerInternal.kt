/*
 * Creates a native static map generator from a context; generate renders the given options
 * asynchronously and returns a Future of the image data.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class StaticMapManagerInternal(handle: Long) :
    NativeObject(handle) {
    constructor(context: Context)
            : this(_constructor(context))

    external fun generate(options: StaticMapOptionsInternal): Future<ImageData>

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
