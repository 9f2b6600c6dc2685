/*
 * One HTTP request: URL, method (GET by default), headers and an optional body.
 */
package ru.alneria.sdk.platform

public data class HttpRequest(
    val url: String,
    val method: HttpMethod = HttpMethod.GET,
    val headers: List<HttpHeader> = emptyList(),
    val body: ByteArray? = null,
) {

    public companion object
}
