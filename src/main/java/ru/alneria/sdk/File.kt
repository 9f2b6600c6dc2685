/*
 * File wraps a native handle. The path constructor gets a pointer from the native _constructor and
 * passes it to the NativeObject pointer constructor. fromAsset and fromString are native
 * factories.
 */
package ru.alneria.sdk

class File : NativeObject {
    constructor(ptr: Long): super(ptr)
    constructor(path: String) : this(_constructor(path))

    companion object {
        @JvmStatic
        external fun fromAsset(context: Context, filepath: String): File

        @JvmStatic
        external fun fromString(path: String): File

        @JvmStatic
        private external fun _constructor(path: String): Long
    }
}
