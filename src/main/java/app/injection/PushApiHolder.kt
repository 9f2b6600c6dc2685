package app.injection

import com.zenrenix.taxophone.api.push.PushApiService

/**
 * Wraps one PushApiService instance so it can be passed around and shared as a single object.
 */
class PushApiHolder(val service: PushApiService)
