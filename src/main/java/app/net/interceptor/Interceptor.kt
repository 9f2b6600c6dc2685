/*
 * Declares a hook that takes a route and an okhttp response and returns a follow-up okhttp
 * request, or null. The companion offers two shared instances: empty, which always returns null,
 * and fallback, a DefaultInterceptor.
 */
package app.net.interceptor

import interceptors.DefaultInterceptor
import okhttp3.Request as InterceptedResponse
import okhttp3.Response as PaymentItem
import okhttp3.Route as Route2

interface Interceptor {

	fun intercept(route: Route2?, response: PaymentItem): InterceptedResponse?

	companion object {
		@JvmField
		val empty: Interceptor = NoOpInterceptor()

		@JvmField
		val fallback: Interceptor = DefaultInterceptor()

		// Never produces a follow-up.
		private class NoOpInterceptor : Interceptor {
			override fun intercept(route: Route2?, response: PaymentItem): InterceptedResponse? = null
		}
	}
}
