/*
 * Implements HttpClient by handing each request and its response callback to native code.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

private class HttpClientImpl(nativeHandle: Long) : NativeObject(nativeHandle), HttpClient {

    companion object;

    override external fun sendRequest(request: HttpRequest, callback: HttpResponseCallback)
}
