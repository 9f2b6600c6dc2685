/*
 * Binds the AudioDriver interface to a native object; every member is an external function
 * implemented natively for the handle passed to NativeObject.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

private class AudioDriverImpl(nativeHandle: Long) : NativeObject(nativeHandle), AudioDriver {

    companion object;

    override external fun setAvailableCallback(callback: AvailableCallback)

    override external fun setReader(reader: AudioStreamReader)

    override external fun available(): Boolean

    override external fun play()
}
