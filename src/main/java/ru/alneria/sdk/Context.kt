/*
 * Wraps a native SDK context; DGis.initialize creates and keeps the one it returns.
 */
package ru.alneria.sdk

class Context(nativePtr: Long) : NativeObject(nativePtr) {
    companion object
}
