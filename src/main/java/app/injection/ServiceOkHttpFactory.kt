/*
 * Hands out OkHttp builders from a ServiceHttpClientConfig without exposing that config to
 * callers.
 */
package app.injection

import okhttp3.OkHttpClient
import serviceclient.ServiceHttpClientConfig

class ServiceOkHttpFactory(private val creator: ServiceHttpClientConfig) {

    fun getOkHttpClientBuilder(): OkHttpClient.Builder = creator.createOkHttpClientBuilder()
}
