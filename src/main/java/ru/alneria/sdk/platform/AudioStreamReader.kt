/*
 * Native-backed reader whose external read returns audio samples as shorts.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

internal class AudioStreamReader(nativeHandle: Long) : NativeObject(nativeHandle) {

    companion object;

    external fun read(): List<Short>
}
