/*
 * Wraps one YandexApiService, already built when the holder is made, so it can be shared as one
 * object.
 */
package app.injection

import com.zenrenix.taxophone.api.yandex.YandexApiService

class YandexApiHolder(val service: YandexApiService)
