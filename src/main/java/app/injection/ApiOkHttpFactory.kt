/*
 * Hands out OkHttp builders from an ApiHttpClientConfig without exposing that config itself.
 */
package app.injection

import apiclient.ApiHttpClientConfig
import okhttp3.OkHttpClient

class ApiOkHttpFactory(private val creator: ApiHttpClientConfig) {

    fun getOkHttpClientBuilder(): OkHttpClient.Builder = creator.createOkHttpClientBuilder()
}
