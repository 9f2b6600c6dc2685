/*
 * Collects the certificates accepted by the platform's default X509 trust managers into one byte
 * array of PEM blocks; if any step throws, it logs the error and returns null.
 */
package ru.alneria.sdk

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal object SslCertificatesHelper {
    @JvmStatic
    fun getCertificates(): ByteArray? {
        val beginLine = "-----BEGIN CERTIFICATE-----\n".toByteArray()
        val endLine = "\n-----END CERTIFICATE-----\n".toByteArray()
        val stream = ByteArrayOutputStream()

        try {
            val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trust store.
            trustFactory.init(null as KeyStore?)

            var count = 0

            val trustManagers = trustFactory.trustManagers
            for (trustManager in trustManagers) {
                if (trustManager is X509TrustManager) {
                    val acceptedIssuers = trustManager.acceptedIssuers
                    for (certificate in acceptedIssuers) {
                        stream.write(beginLine)
                        // NO_WRAP keeps each certificate's Base64 on a single line between the
                        // markers.
                        stream.write(Base64.encode(certificate.encoded, Base64.NO_WRAP))
                        stream.write(endLine)
                        ++count
                    }
                }
            }

            // With no X509 trust manager, count stays 0 and an empty array is returned.
            Logger.i("Loading $count system certificates")
            return stream.toByteArray()
        } catch (exception: Exception) {
            Logger.e("Failed to load system certificates", exception)
            return null
        }
    }
}
