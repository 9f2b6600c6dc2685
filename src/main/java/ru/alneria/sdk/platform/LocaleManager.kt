/*
 * The constructor is internal, so only SDK code wraps a native pointer in it.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

/**
 * The SDK context's locale manager, held on the native side.
 */
public class LocaleManager internal constructor(nativePointer: Long) : NativeObject(nativePointer) {
    public companion object
}
