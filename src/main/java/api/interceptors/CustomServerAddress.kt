/*
 * Redirects outgoing OkHttp requests to one of several servers by rewriting their host and port.
 * intercept tries three rules in order: search-server routing when isCustomServerEnabled is set or
 * the request is an address search, then the separate client or demo server when that is in use,
 * then the allowed search request names; any other request passes unchanged. getApiBaseUrl builds
 * a base URL string from resources and the online mode only.
 */
package api.interceptors

import android.net.Uri
import app.log.AppLogger
import app.search2.AddressSearchManager
import app.garlavex.GarlaVexManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import okhttp3.Interceptor
import okhttp3.Response

class CustomServerAddress : ServerAddressBase() {
    /**
     * Request names the third branch of intercept may redirect; the list is built once, on first
     * use.
     */
    private val allowedRequestNames by lazy {
        listOf(
                TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),
                TaxophoneApiParamsKeeper.getAddressesLikeRequest()
        )
    }

    //отдельный сервер используется, если включен онлайн-режим или адрес сервиса,
    //который используется в приложении, задан и отличается от адреса основного сервиса услуг
    private val useCustomServer by lazy {
        // Computed only on first access, so a later change of the online mode does not alter it
        // for this instance. Because && binds tighter than ||, it is true in online mode, or when
        // the client address is non-empty and differs from the main one.
        val currentServiceAddress = TaxophoneApplication.instance().getString(R.string.client_service_address)
        val mainServiceAddress = TaxophoneApplication.instance().getString(R.string.service_address)

        GarlaVexManager.getInstance().isOnlineModeEnabled || currentServiceAddress != mainServiceAddress && currentServiceAddress.isNotEmpty()
    }

    private val demoServerAddress: String
        get() {
            var serverAddress = TaxophoneApplication.instance().getString(R.string.demo_server_address)
            // An empty demo address falls back to the main service address.
            if (serverAddress.isNotEmpty()) {
                return serverAddress
            }

            serverAddress = TaxophoneApplication.instance().getString(R.string.service_address)
            return serverAddress
        }


    /**
     * Demo address in online mode, client address when only the separate server is in use, and the
     * main address when it is not in use.
     */
    private val resolveAddress: String
        get() = if (isUseCustomServer) {
            if (GarlaVexManager.getInstance().isOnlineModeEnabled) {
                demoServerAddress
            } else {
                TaxophoneApplication.instance().getString(R.string.client_service_address)
            }
        } else {
            TaxophoneApplication.instance().getString(R.string.service_address)
        }

    private val resolvePort: Int
        get() {
            // serverUrl must be non-null here, since !! throws otherwise. Example: "abc:8080"
            // gives 8080, "abc" falls back to getResolveClientPort(), and "abc:" or "abc: " gives
            // 443. Non-numeric text after the colon makes toInt throw NumberFormatException.
            val address = AddressSearchManager.getInstance().serverUrl!!

            val splitAddress = address.split(":".toRegex())

            return when {
                splitAddress.size == 1 -> getResolveClientPort()

                splitAddress[1].trim().isNotEmpty() -> splitAddress[1].trim().toInt()

                else -> 443
            }
        }

    private val resolveHost: String
        get() {
            val address = AddressSearchManager.getInstance().serverUrl!!

            val splitAddress = address.split(":".toRegex())

            when {
                // Without a colon the host comes from resolveAddress, not from serverUrl; with
                // one, the trimmed text before the first colon is used, so "abc:8080" gives "abc".
                splitAddress.size == 1 -> return resolveAddress
            }

            return splitAddress[0].trim()
        }

    private val allowedRequests: List<String>
        get() = allowedRequestNames

    private val isUseCustomServer: Boolean
        get() = useCustomServer


    /**
     * Any failure is logged and yields null, which isAddressSearchRequest treats as not a search
     * request.
     */
    private fun getRequestPathSegment(chain: Interceptor.Chain): String? {
        try {
            val url = chain.request()
            val uri = Uri.parse(url.url.toString())
            return uri?.lastPathSegment
        } catch (throwable: Throwable) {
            AppLogger.getInstance().logException(throwable)
        }

        return null
    }

    private fun getLastElement(list: List<String>?): String {
        if (list == null || list.isEmpty())
            return ""

        return list[list.size - 1]
    }

    private fun getResolveClientPort(): Int {
        val portStr: String

        // In online mode the demo port is returned directly, with the main service port used when
        // the demo port is empty; otherwise the client or main port string is trimmed and parsed
        // below. Each path throws NumberFormatException on a non-numeric value.
        portStr = if (isUseCustomServer) {
            if (GarlaVexManager.getInstance().isOnlineModeEnabled) {
                var port = TaxophoneApplication.instance().getString(R.string.demo_server_port)

                if (port.isNotEmpty()) {
                    port = port.trim()
                } else {
                    port = TaxophoneApplication.instance().getString(R.string.service_port).trim()
                }

                return port.toInt()
            } else {
                TaxophoneApplication.instance().getString(R.string.client_service_port)
            }
        } else {
            TaxophoneApplication.instance().getString(R.string.service_port)
        }

        return portStr.trim().toInt()
    }

    private fun isAddressSearchRequest(chain: Interceptor.Chain): Boolean {
        val pathSegment = getRequestPathSegment(chain)

        return pathSegment != null
                && pathSegment.isNotEmpty()
                && AddressSearchManager.getInstance().isSearchAvailable()
                && (pathSegment == TaxophoneApiParamsKeeper.getAddressesInRadiusRequest() || pathSegment == TaxophoneApiParamsKeeper.getAddressesLikeRequest())
    }

    private fun isAllowedRequest(requestName: String) =
            AddressSearchManager.getInstance().isSearchAvailable() && allowedRequests.contains(requestName)

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var requestTag: Any? = request.tag()
        // A tag equal to the request itself is dropped, so the rebuilt request does not carry the
        // old request as its tag.
        if (requestTag == request)
            requestTag = null

        // The first matching branch wins, so the separate-server rule applies only when neither
        // isCustomServerEnabled nor an address search request matched.
        request = when {
            isCustomServerEnabled
                    || isAddressSearchRequest(chain) -> {
                // Host and port come from ServerAddressBase, parsed from the search server URL,
                // with the main service values as fallback.
                val urlBuilder = request.url.newBuilder()
                        .host(serverAddress)

                val port = serverPort

                val url = urlBuilder
                        .port(port)
                        .build()

                request.newBuilder()
                        .url(url)
                        .tag(requestTag)
                        .build()
            }

            isUseCustomServer -> {
                val urlBuilder = request.url.newBuilder()
                        .host(resolveAddress)

                val port = getResolveClientPort()

                val url = urlBuilder
                        .port(port)
                        .build()

                request.newBuilder()
                        .url(url)
                        .tag(requestTag)
                        .build()
            }

            // Matches on OkHttp's last path segment; host and port then come from serverUrl via
            // resolveHost and resolvePort.
            isAllowedRequest(getLastElement(request.url.pathSegments)) -> {
                val urlBuilder = request.url.newBuilder()
                        .host(resolveHost)

                val port = resolvePort

                val url = urlBuilder
                        .port(port)
                        .build()

                request.newBuilder()
                        .url(url)
                        .tag(requestTag)
                        .build()
            }

            else -> request
        }

        return chain.proceed(request)
    }

    fun getApiBaseUrl(): String {
        val apiVersion = TaxophoneApplication.instance().getString(R.string.api_version)

        // Unlike intercept, this ignores the separate-server setting and uses the main service
        // port even in online mode. Example: address "abc", port "443" and version "v1" give https
        // with host abc, port 443 and path /taxi_caller_api/v1/.
        val serverAddress = when {
            GarlaVexManager.getInstance().isOnlineModeEnabled -> demoServerAddress

            else -> TaxophoneApplication.instance().getString(R.string.service_address)
        }

        val port = TaxophoneApplication.instance().getString(R.string.service_port)

        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", serverAddress, port, apiVersion)
    }

    companion object
}
