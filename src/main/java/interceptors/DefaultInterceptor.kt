/*
 * Builds the request to resend after an authentication failure. It walks the response's
 * challenges, skips any that are not Basic, and asks java.net.Authenticator for credentials aimed
 * at either the proxy or the origin server. The first request it can build is returned.
 */
package interceptors

import app.net.interceptor.Interceptor
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.net.Authenticator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Answers a Basic authentication challenge with the credentials the system's
 * java.net.Authenticator gives; any other challenge, or no credentials, gets no follow-up.
 */
class DefaultInterceptor : Interceptor {

	override fun intercept(route: Route?, response: Response): Request? {
		val request = response.request
		val url = request.url
		// Only 407 counts as a proxy challenge; every other code is handled as a server challenge,
		// which decides both the requestor type and the header name.
		val proxyAuthorization = response.code == 407
		val proxy = route?.proxy ?: Proxy.NO_PROXY
		for (challenge in response.challenges()) {
			if (!"Basic".equals(challenge.scheme, ignoreCase = true)) continue
			val auth = if (proxyAuthorization) {
				val proxyAddress = proxy.address() as InetSocketAddress
				Authenticator.requestPasswordAuthentication(proxyAddress.hostName, proxyAddress.address,
					proxyAddress.port, url.scheme, challenge.realm, challenge.scheme, url.toUrl(),
					Authenticator.RequestorType.PROXY)
			} else {
				// A failed host lookup only turns the address argument into null; the password
				// request still goes ahead.
				Authenticator.requestPasswordAuthentication(url.host, hostAddress(url.host), url.port,
					url.scheme, challenge.realm, challenge.scheme, url.toUrl(), Authenticator.RequestorType.SERVER)
			}
			if (auth != null) {
				val header = if (proxyAuthorization) "Proxy-Authorization" else "Authorization"
				// The password char array becomes a String and is encoded with the charset the
				// challenge names.
				val credential = Credentials.basic(auth.userName, String(auth.password), challenge.charset)
				return request.newBuilder().header(header, credential).build()
			}
		}
		return null
	}

	private fun hostAddress(host: String): InetAddress? =
		try { InetAddress.getByName(host) } catch (e: Exception) { null }
}
