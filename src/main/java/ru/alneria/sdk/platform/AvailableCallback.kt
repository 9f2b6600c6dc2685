/*
 * Native-backed callback; setAvailable passes an availability flag to native code.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

internal class AvailableCallback(nativeHandle: Long) : NativeObject(nativeHandle) {

    companion object;

    external fun setAvailable(available: Boolean)
}
