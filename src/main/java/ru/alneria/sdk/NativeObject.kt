/*
 * Wraps a native pointer and releases it through a shared Cleaner, either on close or once the
 * wrapper is unreachable. Equality and hashing compare the value the native side reports for the
 * pointer.
 */
package ru.alneria.sdk

/**
 * Native object wrapper.
 */
open class NativeObject(nativePtr: Long) : AutoCloseable {
    companion object {
        @JvmStatic
        private external fun getValue(nativePtr: Long): Long

        @JvmStatic
        private external fun clone(nativePtr: Long): Long

        @JvmStatic
        private external fun close(nativePtr: Long)

        /**
         * This is set by initCleaner, which native code must call before any NativeObject is
         * constructed.
         */
        private lateinit var cleaner: Cleaner

        // Called from native code to create the shared cleaner.
        @JvmStatic
        private fun initCleaner() {
            cleaner = Cleaner()
        }
    }

    private var nativePtr: Long = 0

    private val cleanup: Cleanable

    init {
        this.nativePtr = nativePtr
        // The cleanup lambda captures this local copy, not the wrapper, so the registered action
        // does not keep the object reachable.
        val ptr = nativePtr

        cleanup = cleaner.register(this){
            close(ptr)
        }
    }

    override fun close() {
        synchronized (this) {
            // Zeroing the pointer makes isValid report false; the native release happens in clean.
            nativePtr = 0
        }

        cleanup.clean()
    }

    internal fun cloneNativePtr(): Long {
        return clone(nativePtr)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NativeObject

        return getValue(nativePtr) == getValue(other.nativePtr)
    }

    override fun hashCode(): Int {
        return getValue(nativePtr).hashCode()
    }

    fun isValid(): Boolean {
        return nativePtr != 0L
    }
}
