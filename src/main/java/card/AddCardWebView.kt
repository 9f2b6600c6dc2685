/*
 * Hosts a WebView that either loads a remote page from urlString or renders the HTML held in
 * dataString, inside an over-scroll container. Creating the view only inflates the layout and
 * finds the WebView. Callers set urlString or dataString, and optionally listener, then call
 * updateView, which installs fresh clients, configures settings and starts the load. The nested
 * client reports load results to the listener and accepts a TLS error only when the server
 * certificate verifies against a certificate bundled in code. It also sends link taps to external
 * apps, with wider rules when dataString is set; the cache is cleared when the view leaves the
 * window.
 */
package card

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import app.log.AppLogger
import app.util3.PhoneDialer
import app.util3.SystemUtils
import app.widget.OverScrollContainer
import appstate.PaymentManager

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class AddCardWebView(
    context: Context
) : OverScrollContainer(context) {

    /**
     * Page address; when non-null, updateView loads it. A non-null dataString still switches
     * handleUrl to its wider set of schemes even while this URL is shown.
     */
    var urlString: String? = null
    /**
     * HTML shown when urlString is null; updateView rewrites it in place by wrapping it in a
     * colour tag. Whether this is non-null, not urlString, decides which branch of handleUrl runs.
     */
    var dataString: String? = null
    /**
     * Assigned in initViews during construction, so it is set before any other member can use it.
     */
    private lateinit var webView: WebView

    /**
     * Optional receiver for load completion and failure; while it is null the callbacks are
     * dropped.
     */
    var listener: PageListener? = null


    init {
        initViews()
    }

    /**
     * Asks Google Play services to update the platform security provider before the WebView does
     * any TLS. The two Play services errors are only logged, so the view is still built when the
     * update cannot happen.
     */
    private fun installSecurityProvider() {
        try {
            if (context != null) {
                ProviderInstaller.installIfNeeded(context)
            }
        } catch (e: GooglePlayServicesRepairableException) {
            AppLogger.getInstance().logException(e)
        } catch (e: GooglePlayServicesNotAvailableException) {
            AppLogger.getInstance().logException(e)
        }
    }

    /**
     * Decodes a bare base64 body, without armor lines, into DER bytes and passes them to the
     * stream variant; a malformed string makes Base64.decode throw IllegalArgumentException.
     */
    private fun createTrustFactoryFromBase64(string: String): TrustManagerFactory {
        val bytes = Base64.decode(string, Base64.NO_WRAP)
        val input = ByteArrayInputStream(bytes)
        return createTrustFactoryFromStream(input)
    }

    /**
     * Builds a trust manager factory whose only anchor is the one certificate read from the
     * stream, so its trust managers ignore the system certificate store.
     */
    private fun createTrustFactoryFromStream(inputStream: InputStream): TrustManagerFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // use closes the stream even if parsing throws; only the first certificate in the stream
        // is read.
        val certificate = inputStream.use {
            certificateFactory.generateCertificate(it)
        }

        // Create a KeyStore containing our trusted CAs
        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with a null stream creates an empty store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keystore.load(null, null)
        keystore.setCertificateEntry("ca", certificate)
        val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with the keystore makes its entries the trust anchors for every trust
        // manager the factory returns.
        trustFactory.init(keystore)
        return trustFactory
    }

    /**
     * Turns a PEM block into its base64 body, then parses that body as a certificate.
     */
    private fun createTrustFactoryFromPem(pem: String): TrustManagerFactory {
        val base64 = stripPemArmor(pem)
        return createTrustFactoryFromBase64(base64)
    }

    /**
     * Runs once from init: inflates the layout attached to this container, updates the security
     * provider before any page loads and wires the WebView into the container's over-scroll
     * handling.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.add_card_web_type_view, this, true)
        installSecurityProvider()

        webView = findViewById(R.id.add_card_web_view)

        applyOverScrollMode(webView)
    }




    /**
     * Supplies the one certificate that onReceivedSslError accepts as an extra anchor; it is
     * parsed again whenever an AddCardWebViewClient is constructed.
     */
    private fun buildTrustFactory(): TrustManagerFactory {
        val string =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIHQjCCBSqgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx\n" +
                    "PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu\n" +
                    "ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg\n" +
                    "Q0EwHhcNMjIwMzAyMTEyNTE5WhcNMjcwMzA2MTEyNTE5WjBvMQswCQYDVQQGEwJS\n" +
                    "VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg\n" +
                    "YW5kIENvbW11bmljYXRpb25zMR8wHQYDVQQDDBZSdXNzaWFuIFRydXN0ZWQgU3Vi\n" +
                    "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA9YPqBKOk19NFymrE\n" +
                    "wehzrhBEgT2atLezpduB24mQ7CiOa/HVpFCDRZzdxqlh8drku408/tTmWzlNH/br\n" +
                    "HuQhZ/miWKOf35lpKzjyBd6TPM23uAfJvEOQ2/dnKGGJbsUo1/udKSvxQwVHpVv3\n" +
                    "S80OlluKfhWPDEXQpgyFqIzPoxIQTLZ0deirZwMVHarZ5u8HqHetRuAtmO2ZDGQn\n" +
                    "vVOJYAjls+Hiueq7Lj7Oce7CQsTwVZeP+XQx28PAaEZ3y6sQEt6rL06ddpSdoTMp\n" +
                    "BnCqTbxW+eWMyjkIn6t9GBtUV45yB1EkHNnj2Ex4GwCiN9T84QQjKSr+8f0psGrZ\n" +
                    "vPbCbQAwNFJjisLixnjlGPLKa5vOmNwIh/LAyUW5DjpkCx004LPDuqPpFsKXNKpa\n" +
                    "L2Dm6uc0x4Jo5m+gUTVORB6hOSzWnWDj2GWfomLzzyjG81DRGFBpco/O93zecsIN\n" +
                    "3SL2Ysjpq1zdoS01CMYxie//9zWvYwzI25/OZigtnpCIrcd2j1Y6dMUFQAzAtHE+\n" +
                    "qsXflSL8HIS+IJEFIQobLlYhHkoE3avgNx5jlu+OLYe0dF0Ykx1PGNjbwqvTX37R\n" +
                    "Cn32NMjlotW2QcGEZhDKj+3urZizp5xdTPZitA+aEjZM/Ni71VOdiOP0igbw6asZ\n" +
                    "2fxdozZ1TnSSYNYvNATwthNmZysCAwEAAaOCAeUwggHhMBIGA1UdEwEB/wQIMAYB\n" +
                    "Af8CAQAwDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBTR4XENCy2BTm6KSo9MI7NM\n" +
                    "XqtpCzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzCBxwYIKwYBBQUH\n" +
                    "AQEEgbowgbcwOwYIKwYBBQUHMAKGL2h0dHA6Ly9yb3N0ZWxlY29tLnJ1L2NkcC9y\n" +
                    "b290Y2Ffc3NsX3JzYTIwMjIuY3J0MDsGCCsGAQUFBzAChi9odHRwOi8vY29tcGFu\n" +
                    "eS5ydC5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNydDA7BggrBgEFBQcwAoYv\n" +
                    "aHR0cDovL3JlZXN0ci1wa2kucnUvY2RwL3Jvb3RjYV9zc2xfcnNhMjAyMi5jcnQw\n" +
                    "gbAGA1UdHwSBqDCBpTA1oDOgMYYvaHR0cDovL3Jvc3RlbGVjb20ucnUvY2RwL3Jv\n" +
                    "b3RjYV9zc2xfcnNhMjAyMi5jcmwwNaAzoDGGL2h0dHA6Ly9jb21wYW55LnJ0LnJ1\n" +
                    "L2NkcC9yb290Y2Ffc3NsX3JzYTIwMjIuY3JsMDWgM6Axhi9odHRwOi8vcmVlc3Ry\n" +
                    "LXBraS5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNybDANBgkqhkiG9w0BAQsF\n" +
                    "AAOCAgEARBVzZls79AdiSCpar15dA5Hr/rrT4WbrOfzlpI+xrLeRPrUG6eUWIW4v\n" +
                    "Sui1yx3iqGLCjPcKb+HOTwoRMbI6ytP/ndp3TlYua2advYBEhSvjs+4vDZNwXr/D\n" +
                    "anbwIWdurZmViQRBDFebpkvnIvru/RpWud/5r624Wp8voZMRtj/cm6aI9LtvBfT9\n" +
                    "cfzhOaexI/99c14dyiuk1+6QhdwKaCRTc1mdfNQmnfWNRbfWhWBlK3h4GGE9JK33\n" +
                    "Gk8ZS8DMrkdAh0xby4xAQ/mSWAfWrBmfzlOqGyoB1U47WTOeqNbWkkoAP2ys94+s\n" +
                    "Jg4NTkiDVtXRF6nr6fYi0bSOvOFg0IQrMXO2Y8gyg9ARdPJwKtvWX8VPADCYMiWH\n" +
                    "h4n8bZokIrImVKLDQKHY4jCsND2HHdJfnrdL2YJw1qFskNO4cSNmZydw0Wkgjv9k\n" +
                    "F+KxqrDKlB8MZu2Hclph6v/CZ0fQ9YuE8/lsHZ0Qc2HyiSMnvjgK5fDc3TD4fa8F\n" +
                    "E8gMNurM+kV8PT8LNIM+4Zs+LKEV8nqRWBaxkIVJGekkVKO8xDBOG/aN62AZKHOe\n" +
                    "GcyIdu7yNMMRihGVZCYr8rYiJoKiOzDqOkPkLOPdhtVlgnhowzHDxMHND/E2WA5p\n" +
                    "ZHuNM/m0TXt2wTTPL7JH2YC0gPz/BvvSzjksgzU5rLbRyUKQkgU=\n" +
                    "-----END CERTIFICATE-----"

        return createTrustFactoryFromPem(string)
    }

    private fun hasDataString(): Boolean {
        return dataString != null
    }

    private fun hasUrlString(): Boolean {
        return urlString != null
    }

    /**
     * Removes newlines and the BEGIN and END lines of both public-key and certificate armor.
     * Example: "-----BEGIN CERTIFICATE-----\nAB\nCD\n-----END CERTIFICATE-----" becomes "ABCD",
     * because newlines go first and the armor lines are removed next.
     */
    private fun stripPemArmor(pem: String): String {
        return pem.replace("\\s+", "")
            .replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
    }


    /**
     * Created anew by each updateView call; it forwards load results to listener, decides how TLS
     * errors are handled and intercepts navigation.
     */
    private inner class AddCardWebViewClient : WebViewClient() {
        /**
         * Built once per client, so the bundled certificate is parsed each time updateView
         * installs a new client, not once for every SSL error.
         */
        private val trustManagerFactory: TrustManagerFactory = buildTrustFactory()

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // A null listener means the event is ignored.
            listener?.onPageLoaded()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // This overload also fires for failed sub-resources, not only the main frame, so
            // onLoadFailed can arrive for a missing image or script while the page itself still
            // loads.
            super.onReceivedError(view, request, error)

            listener?.onLoadFailed()
        }

        // Untrusted certificates are accepted only if they validate against the bundled CA
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Starts false, so any path that does not reach a passing check ends in cancel.
            var trusted = false
            // Only errors whose primary cause is an untrusted issuer, with a matching host name,
            // are checked; any other primary error is cancelled straight away.
            if (error.primaryError == SslError.SSL_UNTRUSTED && !error.hasError(SslError.SSL_IDMISMATCH)) {
                try {
                    val cert = error.certificate
                    // SslCertificate has no public accessor for its X509Certificate before API 29,
                    // so the private field is read by reflection. If the field is absent or the
                    // cast fails, the outer catch logs the failure and the load is cancelled.
                    val field = cert.javaClass.getDeclaredField("mX509Certificate")
                    field.isAccessible = true
                    val x509Certificate = field[cert] as X509Certificate
                    // The chain holds only the server's leaf certificate, so the check passes only
                    // if that certificate verifies against the bundled anchor.
                    val x509Certificates: Array<X509Certificate?> =
                        arrayOf(x509Certificate)
                    for (trustManager in trustManagerFactory.trustManagers) {
                        if (trustManager is X509TrustManager) {
                            try {
                                // A failing check throws, which leaves trusted false for this
                                // trust manager and moves on to the next.
                                trustManager.checkServerTrusted(x509Certificates, "generic")
                                trusted = true
                                break
                            } catch (e: Exception) {
                                // trust check failed; try next trust manager
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.getInstance().logException(e)
                }
            }
            if (trusted) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }

        /**
         * Both overloads call handleUrl. Returning true means the link was consumed and the
         * WebView stays put; returning false lets the WebView navigate itself.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return handleUrl(request.url.toString())
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(url)
        }

        private fun handleUrl(url: String): Boolean {
            val context = this@AddCardWebView.context
            val packageManager = context.applicationContext.packageManager

            if (hasDataString()) {
                // Covers both http and https, since only the prefix is compared.
                if (url.startsWith("http")) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )

                    context.startActivity(intent)

                    return true
                }

                if (url.startsWith("mailto")) {

                    // Only the To address is forwarded, while any subject or body in the link is
                    // dropped; the message/rfc822 type asks for apps that handle mail.
                    val mailTo =
                        MailTo.parse(url)
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(mailTo.to)
                    )
                    intent.type = "message/rfc822"
                    context.startActivity(intent)
                    return true
                }

                if (url.startsWith("tel:")) {
                    // Example: "tel: 123 " leaves " 123 " after the four-character prefix, and the
                    // trim, which strips spaces and control characters, leaves "123".
                    val numberStartIndex = url.indexOf("tel:") + 4
                    var phone = url.substring(numberStartIndex)
                    phone = phone.trim { it <= ' ' }

                    // Dialling needs an AppCompatActivity context and a non-empty number; either
                    // way the link is consumed.
                    if (context is AppCompatActivity && phone.isNotEmpty()) {
                        PhoneDialer.dialPhone(context, phone)
                    }
                    return true
                }
                if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith(
                        "sberpay:"
                    )
                ) {
                    try {
                        // The parsed intent gets the browsable category, and its component and
                        // selector are cleared, so it launches only through normal resolution and
                        // only if an activity matches the default category.
                        val intent = asBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        if (intent != null) {
                            if (packageManager.resolveActivity(
                                    intent,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                ) != null
                            ) {
                                if (context is AppCompatActivity) {
                                    context.startActivity(intent)
                                }
                            }
                        } else {
                            val clearUrl = url.replace("callto:", "tel:")
                            if (clearUrl.isNotEmpty() && clearUrl.startsWith("tel:")) {
                                val numberStartIndex = url.indexOf("tel:") + 5
                                var phone = clearUrl.substring(numberStartIndex)
                                phone = phone.trim { it <= ' ' }

                                if (context is AppCompatActivity && phone.isNotEmpty()) {
                                    PhoneDialer.dialPhone(context, phone)
                                }

                                return true
                            }
                        }
                    } catch (ex: URISyntaxException) {
                        AppLogger.getInstance().logException(ex)
                    }

                    // The link is consumed even when parsing failed or nothing resolved, so the
                    // WebView never tries to load these schemes itself.
                    return true
                }
                // Bank links go to an external app with ACTION_VIEW; the PaymentManager flag is
                // set only when a launch is actually attempted from an AppCompatActivity.
                if (url.startsWith("bank")) {
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )

                        if (context is AppCompatActivity) {
                            PaymentManager.getInstance().setCardSumFlag(true)
                            context.startActivity(intent)
                        }

                        return true
                    } catch (e: Exception) {
                        // A failed launch shows a message and then falls through to the final
                        // return false, so the WebView tries the URL itself.
                        showUnableToCancelDialog()

                        AppLogger.getInstance().logException(e)
                    }
                } else {
                    try {
                        // Any remaining scheme is parsed as an intent URI; if no activity
                        // resolves, or the context is not an AppCompatActivity, false lets the
                        // WebView load it.
                        val intent = asBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))

                        if (packageManager.resolveActivity(
                                intent,
                                PackageManager.MATCH_DEFAULT_ONLY
                            ) != null
                        ) {
                            if (context is AppCompatActivity) {
                                context.startActivity(intent)

                                return true
                            }
                        }

                        return false
                    } catch (e: URISyntaxException) {
                        // A parse failure is logged and also ends in false.
                        AppLogger.getInstance().logException(e)
                    }
                }
            } else {
                // Parsed the same way as the intent-style links above; if parsing fails the
                // failure is logged and the link is still consumed.
                if (url.startsWith("sberpay:")) {
                    val intent = try {
                        asBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                    } catch (e: URISyntaxException) {
                        AppLogger.getInstance().logException(e)
                        return true
                    }
                    if (intent != null) {
                        if (packageManager.resolveActivity(
                                intent,
                                PackageManager.MATCH_DEFAULT_ONLY
                            ) != null
                        ) {
                            if (context is AppCompatActivity) {
                                context.startActivity(intent)
                            }
                        }

                        return true
                    }

                    return false
                }
                // Same handling as the earlier bank branch, including the message and the false
                // result when the launch throws.
                if (url.startsWith("bank")) {
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )

                        if (context is AppCompatActivity) {
                            PaymentManager.getInstance().setCardSumFlag(true)
                            context.startActivity(intent)
                        }

                        return true
                    } catch (e: Exception) {
                        showUnableToCancelDialog()

                        AppLogger.getInstance().logException(e)
                    }
                }
            }

            // Reached for unmatched schemes and for failed bank launches; false hands the URL back
            // to the WebView.
            return false

        }

        /**
         * Changes the given intent in place and returns that same object.
         */
        private fun asBrowsableIntent(intent: Intent): Intent {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            return intent
        }
    }

    /**
     * Shows the message only when the host is a PermissionsActivity; in any other context the
     * failure is recorded only in the log.
     */
    private fun showUnableToCancelDialog() {
        val context = context

        if (context is PermissionsActivity) {
            context.showMessageById(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    /**
     * Nothing is loaded until this is called. Each call replaces both clients, which builds the
     * trust factory again.
     */
    public override fun updateView() {
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = AddCardWebViewClient()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = false
        }

        if (hasUrlString()) {
            // JavaScript, DOM storage, pinch zoom without on-screen buttons, a wide viewport and
            // no caching apply only to remote pages.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.useWideViewPort = true
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // A scale of 0 keeps the WebView's default initial zoom.
            webView.setInitialScale(0)
            webView.loadUrl(urlString!!)
        } else {
            val colorString = if (!SystemUtils.isDarkThemeActive()) "#3e4446" else "#e0e0e0"

            // Wraps the HTML in a font tag whose colour follows the theme: dark grey in light
            // theme, light grey in dark theme. Each call wraps again, so calling updateView twice
            // nests two tags.
            dataString = "<font color='$colorString'>$dataString</font>"

            // An alpha of 1 out of 255 makes the background almost fully transparent, so the
            // container behind shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
            webView.settings.defaultFontSize = 12
            webView.settings.standardFontFamily = "Roboto-Regular"
            // The wrapped string is never null here, because the template writes a null dataString
            // as the text "null". A null base URL means relative links in the HTML have nothing to
            // resolve against.
            webView.loadDataWithBaseURL(null, dataString!!, "text/html", "utf-8", null)
        }
    }

    override fun onDetachedFromWindow() {
        // Passing true also deletes the disk cache, which the WebView shares across the whole app,
        // not just this view.
        webView.clearCache(true)

        super.onDetachedFromWindow()
    }

    /**
     * Implemented by the host to react to load results; the calls come from WebViewClient
     * callbacks, which run on the UI thread.
     */
    interface PageListener {
        fun onPageLoaded()

        fun onLoadFailed()
    }
}
