/*
 * Response status code and headers; carries no body.
 */
package ru.alneria.sdk.platform

public data class HttpResponse(val statusCode: HttpStatusCode, val headers: List<HttpHeader>) {

    public companion object
}
