/*
 * Interceptor that sends every request to a single host and port, chosen by isDemoMode: either the
 * demo address and port or the client service address and port from resources. The flag is read on
 * each request, so switching it affects the next call, and getApiBaseUrl makes the same choice
 * when it builds the base URL.
 */
package api.interceptors

import app.log.AppLogger
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Общая настройка для адреса сервера для всех api-сервисов.
 */
class ServerConfig : Interceptor {
    //Признак, указывает демо-режим включен или выключен
    var isDemoMode = false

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

    private val demoServerPort: Int
        get() {
            var port = 0

            // Returns 0 after logging if parsing fails. A demo port such as " " is not empty, so
            // it gets trimmed, fails to parse and yields 0 rather than the main port.
            try {
                var portStr = TaxophoneApplication.instance().getString(R.string.demo_server_port)
                if (portStr.isNotEmpty()) {
                    port = portStr.trim().toInt()
                } else {
                    portStr = TaxophoneApplication.instance().getString(R.string.service_port)
                    port = portStr.trim().toInt()
                }
            } catch (e: NumberFormatException) {
                AppLogger.getInstance().logException(e)
            }

            return port
        }

    private val serviceAddress: String
        get() = TaxophoneApplication.instance().getString(R.string.client_service_address)


    private val servicePort: Int
        get() {
            var port = 0

            try {
                val portStr = TaxophoneApplication.instance().getString(R.string.client_service_port)
                // Returns 0 when the client port is blank or not a number; the client address
                // above has no fallback.
                if (portStr.trim().isNotEmpty()) {
                    port = portStr.trim().toInt()
                }
            } catch (e: NumberFormatException) {
                AppLogger.getInstance().logException(e)
            }

            return port
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var requestTag: Any? = request.tag()
        // A tag equal to the request itself is dropped before the request is rebuilt.
        if (requestTag == request)
            requestTag = null

        val urlBuilder = if (isDemoMode)
            request.url.newBuilder().host(demoServerAddress)
        else
            request.url.newBuilder().host(serviceAddress)

        val port = if (isDemoMode) demoServerPort else servicePort

        val url = urlBuilder
                .port(port)
                .build()

        val requestBuilder = request.newBuilder()
                .tag(requestTag)
                .url(url)
        return chain.proceed(requestBuilder.build())
    }

    fun getApiBaseUrl(): String {
        val apiVersion = TaxophoneApplication.instance().getString(R.string.api_version)
        // Example: with isDemoMode false, client address "abc" and port "8443", the result uses
        // host abc, port 8443 and path /taxi_caller_api/<api_version>/.
        val serverAddress = if (!isDemoMode) serviceAddress else demoServerAddress
        val port = if (!isDemoMode) servicePort else demoServerPort

        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", serverAddress,
                port, apiVersion)
    }
}
