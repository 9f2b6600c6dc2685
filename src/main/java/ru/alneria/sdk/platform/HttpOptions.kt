/*
 * HTTP client settings, defaulting to a 15000 ms timeout with caching on and no cache path, size
 * cap, certificates or proxy.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.Duration

public data class HttpOptions(
    val timeout: Duration = Duration.ofMilliseconds(15000),
    val useCache: Boolean = true,
    val cacheStoragePath: String? = null,
    val cacheMaxSize: Long? = null,
    val certificates: List<Certificate>? = null,
    val proxy: HttpProxyOptions? = null,
) {

    public companion object
}
