package app.injection

import app.network2.AllaLinHttpClientConfig
import okhttp3.OkHttpClient

/**
 * Gives callers OkHttp builders from AllaLinHttpClientConfig without exposing that config
 * itself.
 */
class OkHttpBuilderFactory(private val creator: AllaLinHttpClientConfig) {

    /**
     * Hands back whatever builder the config creates; callers may customise it further before
     * build().
     */
    fun getOkHttpClientBuilder(): OkHttpClient.Builder = creator.createHttpClientBuilder()
}
