package app.injection

import com.zenrenix.taxophone.api.push.PushApiService

/**
 * Wraps one PushApiService so it can be passed around and shared as a single object. The service
 * is built on first use: its client configuration reads native-lib's values when it loads.
 */
class PushApiHolder(service: Lazy<PushApiService>) {
    val service: PushApiService by service
}
