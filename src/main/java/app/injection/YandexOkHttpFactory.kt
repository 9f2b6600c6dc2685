/*
 * Hands out OkHttp builders through YandexHttpClientFactory's createClientBuilder without exposing
 * that factory itself.
 */
package app.injection

import app.geocode.YandexHttpClientFactory
import okhttp3.OkHttpClient

class YandexOkHttpFactory(private val creator: YandexHttpClientFactory) {

    fun getOkHttpClientBuilder(): OkHttpClient.Builder = creator.createClientBuilder()
}
