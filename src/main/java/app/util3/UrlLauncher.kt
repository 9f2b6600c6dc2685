/*
 * Routes URLs clicked inside a WebView to other apps by building and starting intents.
 * createWebViewClient intercepts each navigation and picks a handler from the URL's scheme prefix:
 * phone, mail, callto, intent or market, or http. openHttpLink then picks a handler from the host
 * prefix: the YouTube, Instagram and Rutube helpers, or a generic view intent. Every start is
 * skipped unless the context is an AppCompatActivity, so other contexts quietly get nothing.
 * Intent and market URIs pass through parseBrowsableIntent before they are resolved. The page
 * progress bar is shown when a page starts loading and hidden when it finishes.
 */
package app.util3

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.log.AppLogger
import java.net.URISyntaxException

object UrlLauncher {

    @JvmStatic
    fun openYoutube(context: Context, link: String, loggingProvider: AppLogger) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Pinning the YouTube package makes startActivity throw if that app cannot take the
            // link; the catch only logs it, and the link is not opened anywhere else.
            intent.setPackage("com.google.android.youtube")
            if (context is AppCompatActivity) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openTel(context: Context, url: String) {
        // Keeps only what follows the first "tel:" and trims whitespace, so "tel: 555 0100 " gives
        // "555 0100"; an empty result dials nothing.
        val phoneNumber = url.substring(url.indexOf("tel:") + "tel:".length).trim { it <= ' ' }
        if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
            PhoneDialer.dialPhone(context, phoneNumber)
        }
    }

    @JvmStatic
    fun openInstagram(context: Context, link: String, loggingProvider: AppLogger) {
        try {
            val pm = context.applicationContext.packageManager
            // Null here, meaning Instagram has no launch intent, selects the plain view intent in
            // the else branch.
            val intent = pm.getLaunchIntentForPackage("com.instagram.android")

            if (intent != null) {
                // Reusing the launcher intent keeps its target, so the link opens inside Instagram
                // rather than in a browser.
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(link)
                if (context is AppCompatActivity) {
                    context.startActivity(intent)
                }
            } else {
                val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                if (context is AppCompatActivity) {
                    context.startActivity(newIntent)
                }
            }
        } catch (e: Exception) {
            // If launching the app throws, the link is retried as a plain view intent; this retry
            // sits outside any try, so a second failure reaches the caller.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            if (context is AppCompatActivity) {
                context.startActivity(intent)
            }
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openRutube(context: Context, link: String, loggingProvider: AppLogger) {
        try {
            val packageManager = context.applicationContext.packageManager
            // Same app-first, view-intent-fallback flow as openInstagram, using the Rutube
            // package.
            val rutubeAppIntent = packageManager.getLaunchIntentForPackage("ru.rutube.app")

            if (rutubeAppIntent != null) {
                rutubeAppIntent.action = Intent.ACTION_VIEW
                rutubeAppIntent.data = Uri.parse(link)

                if (context is AppCompatActivity) {
                    context.startActivity(rutubeAppIntent)
                }
            } else {
                val rutubeWebIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                if (context is AppCompatActivity) {
                    context.startActivity(rutubeWebIntent)
                }
            }
        } catch (e: Exception) {
            val rutubeWebIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            if (context is AppCompatActivity) {
                context.startActivity(rutubeWebIntent)
            }
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openHttpLink(context: Context, link: String, loggingProvider: AppLogger) {
        when {
            link.startsWith("https://www.youtube.com") || link.startsWith("https://youtu.be") -> {
                openYoutube(context, link, loggingProvider)
            }

            link.startsWith("https://instagram.com") -> {
                openInstagram(context, link, loggingProvider)
            }

            link.startsWith("https://rutube.ru") -> {
                openRutube(context, link, loggingProvider)
            }

            else -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    if (context is AppCompatActivity) {
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    loggingProvider.logException(e)
                }
            }
        }
    }

    @JvmStatic
    fun sendMail(context: Context, url: String) {
        // The mailto recipients string becomes a one-element array, because EXTRA_EMAIL expects an
        // array of addresses.
        val recipientArray = arrayOf(MailTo.parse(url).to)
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, recipientArray)
            // The rfc822 MIME type limits the handlers to apps that send email.
            type = "message/rfc822"
        }
        if (context is AppCompatActivity) {
            context.startActivity(intent)
        }
    }

    @JvmStatic
    fun openResolvableIntent(context: Context, url: String, loggingProvider: AppLogger) {
        try {
            val intent = parseBrowsableIntent(url)
            if (intent != null) {
                // Starts the intent only when some activity resolves it, so an unhandled URI does
                // nothing instead of throwing.
                val resolvedIntent = intent.resolveActivity(context.applicationContext.packageManager)
                if (resolvedIntent != null && context is AppCompatActivity) {
                    context.startActivity(intent)
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openCallto(context: Context, url: String, loggingProvider: AppLogger) {
        try {
            val intent = parseBrowsableIntent(url)
            if (intent != null) {
                val resolvedIntent =
                    context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resolvedIntent != null) {
                    if (context is AppCompatActivity) {
                        context.startActivity(intent)
                    }
                } else {
                    // No app handles the callto: link, so dial the number directly
                    val rawPhoneNumber = url.replace("callto:", "tel:")

                    if (rawPhoneNumber.isNotEmpty() && rawPhoneNumber.startsWith("tel:")) {
                        val phoneNumberSubstring =
                            rawPhoneNumber.substring(url.indexOf("tel:") + 5).trim { it <= ' ' }
                        if (context is AppCompatActivity && phoneNumberSubstring.isNotEmpty()) {
                            PhoneDialer.dialPhone(context, phoneNumberSubstring)
                        }
                        // Returns right after the dial branch, even when no number was left to
                        // dial.
                        return
                    }
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openIntentUri(context: Context, url: String, loggingProvider: AppLogger) {
        try {
            val intent = parseBrowsableIntent(url)
            if (intent != null) {
                // Same resolve-then-start check as openCallto, without the dialing fallback.
                val resolvedIntent = context.packageManager.resolveActivity(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY,
                )
                if (resolvedIntent != null) {
                    if (context is AppCompatActivity) {
                        context.startActivity(intent)
                    }
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    /**
     * URI_INTENT_SCHEME lets "intent:" URIs carry their action, data and extras, and a malformed
     * URI throws URISyntaxException for the callers to catch. The BROWSABLE category limits
     * matches to activities that accept links from a browser. Clearing the component and selector
     * keeps the URL from naming an explicit target.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    @JvmStatic
    fun createWebViewClient(progressBar: ProgressBar?, context: Context?): WebViewClient = object : WebViewClient() {
        // Returns true whenever the URL is non-empty and a context exists, so the WebView never
        // loads it itself. This holds even when no branch matches, such as an "about:" URL, which
        // is then dropped. False lets the WebView load the URL as usual.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.isNotEmpty() && context != null) {
                // The logger is fetched on each intercepted URL.
                val loggingProvider = AppLogger.getInstance()
                when {
                    url.startsWith("tel:") -> {
                        openTel(context, url)
                    }
                    // The prefix has no colon, so any URL beginning with "mailto" reaches
                    // MailTo.parse.
                    url.startsWith("mailto") -> {
                        sendMail(context, url)
                    }
                    url.startsWith("callto:") -> {
                        openCallto(context, url, loggingProvider)
                    }
                    // Market links take the same intent-URI path as "intent" links, so they open
                    // only if an activity resolves them.
                    url.startsWith("intent") || url.startsWith("market") -> {
                        openIntentUri(context, url, loggingProvider)
                    }
                    url.startsWith("http") -> {
                        openHttpLink(context, url, loggingProvider)
                    }
                }
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The visibility calls are skipped when no progress bar was supplied.
            progressBar?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar?.visibility = View.GONE
        }
    }
}
