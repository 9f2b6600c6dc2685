package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

/**
 * Platform http object.
 */
public class HttpResponseCallback internal constructor(nativePointer: Long) :
    NativeObject(nativePointer) {

    /**
     * @return `true` if user wants to continue receiving data, stops reading otherwise
     */
    public external fun onResponse(httpResponse: HttpResponse): Boolean

    /**
     * @return `true` if user wants to continue receiving data, stops reading otherwise
     */
    public external fun onReceive(buffer: ByteArray, size: Int): Boolean

    /**
     * Returns nothing, so unlike the calls above it cannot ask to stop reading.
     */
    public external fun onFinished()

    public companion object
}
