/*
 * Turns a company text, looked up for the item that GarlaVexManager reports as selected, into
 * content for a TopBarHandler view. attachView must run before showTariffList because the view is
 * a lateinit field; the listener may stay null. Text with HTML tags gets an image style and is
 * loaded into a WebView whose client hands link clicks to UrlLauncher. Plain text is shown
 * directly, and its failure callback reports a no-browser message through the listener.
 * Dependencies come from the application component during construction.
 */
package com.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.company.TaxiCompanyRepository
import app.log.AppLogger
import app.ui.tariffs.TopBarHandler
import app.util3.StringUtils
import app.util3.SystemUtils
import app.util3.UrlLauncher
import app.garlavex.GarlaVexManager
import analytics.AnalyticsTracker
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import javax.inject.Inject

class TariffsPresenter(private val context: Context) : TariffsView {


    private lateinit var view: TopBarHandler
    private var listener: TariffsView.TariffsListener? = null
    @Inject
    lateinit var garlaVexProvider: GarlaVexManager
    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker
    @Inject
    lateinit var loggingProvider: AppLogger
    private val htmlWrapper: String
    private val bodyTag: String

    init {
        injectDependencies()
        htmlWrapper = buildHtmlWrapper()
        bodyTag = "<body>"
    }

    private fun buildHtmlWrapper(): String {
        val template = StringUtils.getHtmlTemplate()
        return template.trimIndent()
    }

    // Content with its own <body> only gets the themed image style; other content is put into the HTML wrapper
    private fun wrapHtml(text: String): String {
        // The "<body>" check is case-sensitive, so "<BODY>" content takes the wrapper branch. For
        // example, "<p>Hi</p>" becomes the plain image style followed by the template formatted
        // with the text as its one argument. In dark theme the <body> branch uses background
        // #333333 and text #ffffff; otherwise the two are swapped.
        return if (text.contains(bodyTag)) {
            "<style>img{display: inline;height: auto;max-width: 100%;background-color:" + (if (SystemUtils.isDarkThemeActive()) "#333333" else "#ffffff") + ";color: " + (if (SystemUtils.isDarkThemeActive()) "#ffffff" else "#333333") + ";}</style>" + text
        } else {
            val textFormat: String = String.format(htmlWrapper, text)
            "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + textFormat
        }
    }

    private fun getCompanyText(): String? {
        return taxiCompanyProvider.getCompanyChatUrl(garlaVexProvider.findSelectedVtm())
    }

    private fun createChromeClient(): WebChromeClient {
        return WebChromeClient()
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                var result = false
                if (url != null && url.length > 0) {
                    if (url.startsWith("tel:")) {
                        UrlLauncher.openTel(context, url)
                    } else if (url.startsWith("mailto")) {
                        UrlLauncher.sendMail(context, url)
                    } else if (url.startsWith("callto:")) {
                        UrlLauncher.openCallto(context, url, loggingProvider)
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        UrlLauncher.openIntentUri(context, url, loggingProvider)
                    } else if (url.startsWith("http")) {
                        UrlLauncher.openHttpLink(context, url, loggingProvider)
                    }
                    result = true
                }
                return result
            }
        }
    }

    private fun showNoBrowserError() {
        getListener()?.onTariffSelected(R.string.activity_taxi_company_no_browser)
    }

    override fun showTariffList() {
        val text: String? = getCompanyText()
        // Nothing is shown for a missing or empty text, and the view keeps whatever it already
        // had.
        if (text == null || text.length == 0) {
            return
        }
        val hasHtmlTags: Boolean = StringUtils.containsHtmlTags(text)
        if (hasHtmlTags) {
            view.loadHtml(wrapHtml(text), createChromeClient(), createWebViewClient())
        } else {
            // The lambda runs only if the view calls it. It becomes a snackbar resource id through
            // the listener, or does nothing when no listener was set.
            view.showText(text) { showNoBrowserError() }
        }
    }

    override fun onInit() {}

    fun setView(view: TopBarHandler) {
        this.view = view
    }

    override fun setListener(listener: TariffsView.TariffsListener) {
        this.listener = listener
    }

    fun getListener(): TariffsView.TariffsListener? {
        return listener
    }

    override fun onDestroy() {}

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /**
     * The argument must be a TopBarHandler; anything else throws ClassCastException.
     */
    override fun attachView(view: Any) {
        setView(view as TopBarHandler)
    }
}
