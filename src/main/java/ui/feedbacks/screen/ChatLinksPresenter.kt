/*
 * Presents a screen of contact channels (phone, mail and several messengers) and runs the action
 * for whichever one the user taps. Injected repositories supply the company's chat links, phone
 * and mail. onResume fills and caches those links once, then passes them to the view with a click
 * listener built by createContactClickListener. Most messenger rows open a link in the messenger's
 * own package and fall back to any handler. The phone row either dials a number or, in stub mode,
 * sends an asynchronous call request whose subscription lives in disposables until onDestroy.
 */
package ui.feedbacks.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.client.ClientInfoRepository
import app.company.TaxiCompanyRepository
import app.log.AppLogger
import app.util3.EmailSender
import app.util3.PhoneDialer
import app.garlavex.GarlaVexManager
import analytics.AnalyticsTracker
import auth.AuthProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class ChatLinksPresenter constructor(private val context: Context) : FeedbacksPresenter {

    companion object {
        /**
         * Package and activity class used to address the Viber activity explicitly when the link
         * is a bare number rather than an http URL.
         */
        private const val INTENT_VIBER_WELCOME_ACTIVITY = "com.viber.voip.WelcomeActivity"
        private const val INTENT_VIBER_PACKAGE = "com.viber.voip"
    }

    // Picks the first run of digits and '+' out of a free-form contact string
    private val COMPILED_PHONE_PATTERN: Regex by lazy {
        // The lazy prefix stops at the first '+' or digit, and group 1 takes the whole run after
        // it; for example "Viber: +380 50" gives "+380", because the space ends the run.
        Regex("^(?:.*?)?([+\\d]+).*?")
    }

    /**
     * Holds the call-request subscription so onDestroy can dispose it; anything added after
     * disposal is disposed at once.
     */
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var garlaVexProvider: GarlaVexManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var authProvider: AuthProvider

    /**
     * Set through attachView or setView; onResume and every snackbar read it, so it must be set
     * before onResume or the access throws.
     */
    private lateinit var view: FeedbackLinksView
    /**
     * Stays null until the first onResume copies it from the repository, so later resumes reuse
     * the same phone and mail values.
     */
    private var chatsLinks: ChatsLinks? = null

    /**
     * Returns null when no vtm is selected, otherwise whatever the company repository holds for
     * that vtm.
     */
    private fun getMailAddress(): String? {
        return garlaVexProvider.findSelectedVtm()?.let { vtm ->
            taxiCompanyProvider.getCompanyEmail(vtm)
        }
    }

    /**
     * Returns the first digit-and-plus run found by COMPILED_PHONE_PATTERN, or null if the text
     * has no such run.
     */
    private fun extractPhoneNumber(text: String): String? {
        val match = COMPILED_PHONE_PATTERN.find(text)
        if (match != null && match.groupValues.isNotEmpty()) {
            val phone: String? = match.groups[1]?.value
            if (phone != null && phone.isNotEmpty()) {
                return phone.trim()
            }
        }
        return null
    }

    /**
     * Outside stub mode the client's dispatcher phone wins when non-empty; a missing client or
     * empty phone falls back to the company phone for the selected vtm, which may be null.
     */
    private fun getPhone(): String? {
        var phone: String?
        if (isStubMode()) {
            // In stub mode the literal "STUB" is returned.
            phone = "STUB"
        } else {
            val currentClient: ClientInfo? = clientInfoProvider.getCurrentClient()
            phone = currentClient?.dispatcherPhone ?: ""
            if (phone.isNotEmpty()) {
                return phone
            }
            phone = taxiCompanyProvider.getCompanyPhone(garlaVexProvider.findSelectedVtm())
        }
        return phone
    }

    /**
     * Stub mode needs both an auth token and the company's connect-client-and-dispatcher setting
     * to be on.
     */
    private fun isStubMode(): Boolean {
        return authProvider.hasToken() && TaxiCompanyRepository.getInstance().isConnectClientAndDispatcherEnabled()
    }

    /**
     * In stub mode the phone row asks the server to connect client and dispatcher instead of
     * opening the dialer.
     */
    private fun callDispatcher() {
        if (isStubMode()) {
            connectClientAndDispatcher()
        } else {
            dialPhone()
        }
    }

    /**
     * Tells the user the request failed and logs the error.
     */
    private fun onConnectClientAndDispatcherFailure(error: Throwable) {
        view.showSnackbar(context.getString(R.string.call_request_send_error))
        loggingProvider.logException(error)
    }

    private fun showCallRequestSent() {
        view.showSnackbar(context.getString(R.string.select_crew_activity_call_request_send))
    }

    /**
     * Does nothing when there is no current client. The request runs on the io scheduler, and its
     * result is delivered on the main thread so the snackbar callbacks touch the view safely.
     */
    private fun connectClientAndDispatcher() {
        clientInfoProvider.getCurrentClient()?.let { client ->
            disposables.add(
                taxiCompanyProvider.connectToDispatcherAsync(client.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ showCallRequestSent() }, ::onConnectClientAndDispatcherFailure)
            )
        }
    }


    /**
     * The same lambda serves every row; the view passes in the row's FeedbackType and the lambda
     * routes it to the matching action.
     */
    private fun createContactClickListener(): (FeedbackType) -> Unit {
        return { feedbackType ->
            when (feedbackType) {
                FeedbackType.PHONE -> callDispatcher()
                FeedbackType.MAIL -> copyMailAddress()
                FeedbackType.WHATSAPP -> openWhatsAppChatLink()
                FeedbackType.VIBER -> openViberChatLink()
                FeedbackType.VK -> openVkChatLink()
                FeedbackType.TELEGRAM -> openTelegramChatLink()
                FeedbackType.OK -> openOkChatLink()
                FeedbackType.INSTAGRAM -> openInstagramChatLink()
                FeedbackType.FACEBOOK -> openFacebookChatLink()
                // A row not bound to a channel does nothing.
                FeedbackType.NONE -> {}
            }
        }

    }

    /**
     * Despite the name, this hands the company address to EmailSender. Its callback value is cast
     * to Int and shown as a string resource, and nothing happens when no vtm is selected or the
     * address is empty.
     */
    private fun copyMailAddress() {
        garlaVexProvider.findSelectedVtm()?.let{ value ->
            val address: String? = taxiCompanyProvider.getCompanyEmail(value)
            if (address != null && address.isNotEmpty()) {
                EmailSender.INSTANCE.sendEmail(context, address) {
                    view.showSnackbar(context.getString(it as Int))
                }
            }
        }
    }

    private fun openInstagramChatLink() {
        chatsLinks?.let { links ->
            links.instagramChat?.let{ value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                // First targets the messenger's package so the link opens in its app.
                try {
                    intent.setPackage("com.instagram.android")
                    intent.data = Uri.parse(value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // The app is not installed: the package is cleared and the same intent is sent
                    // again so any handler, such as a browser, can open the link; other errors
                    // show the no-app snackbar.
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }


    }

    private fun openOkChatLink() {
        chatsLinks?.let{ links ->
        links.okChat?.let { value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("ru.ok.android")
                    intent.data = Uri.parse(value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    private fun dialPhone() {
        val phone: String? = getPhone()
        if (phone != null) {
            PhoneDialer.dialPhone(context, phone)
        }
    }

    private fun openFacebookChatLink() {
        chatsLinks?.let{ links ->
        links.facebookChat?.let{value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.facebook.katana")
                    // The native app gets the page wrapped in its facewebmodal deep link.
                    intent.data = Uri.parse("fb://facewebmodal/f?href=" + value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // The fallback restores the plain page URL, since the wrapped form only works
                    // inside the app.
                    intent.data = Uri.parse(value)
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    private fun openTelegramChatLink() {
        chatsLinks?.let {links ->
        links.telegramChat?.let {value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("org.telegram.messenger")
                    intent.data = Uri.parse(value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    private fun openViberChatLink() {
        chatsLinks?.let{links ->
        links.viberChat?.let{value ->
            if (value.isNotEmpty()) {
                try {
                    // http links are opened by any handler; anything else is treated as a phone
                    // number and sent as a tel: URI straight to the Viber activity. Every failure,
                    // a missing app included, ends in the snackbar.
                    if (value.startsWith("http")) {
                        val uri = Uri.parse(value)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    } else {
                        val phone: String? = extractPhoneNumber(value)
                        // If no number is found, phone is null and the URI carries that value as
                        // text.
                        val uri = Uri.parse("tel:${phone}")
                        val viberMessageIntent = Intent(Intent.ACTION_VIEW).apply {
                            setClassName(INTENT_VIBER_PACKAGE, INTENT_VIBER_WELCOME_ACTIVITY)
                            data = uri
                        }

                        context.startActivity(viberMessageIntent);
                    }
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    private fun openVkChatLink() {
        chatsLinks?.let{links ->
        links.vkChat?.let {value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.vkontakte.android")
                    intent.data = Uri.parse(value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    private fun openWhatsAppChatLink() {
        chatsLinks?.let {links ->
        links.whatsAppChat?.let{value ->
            if (value.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.whatsapp")
                    intent.data = Uri.parse(value)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (error: Throwable) {
                    view.showSnackbar(context.getString(R.string.feedback_no_app))
                }
            }
            }
        }
    }

    /**
     * Fills the lateinit providers; it runs after disposables and the lazy pattern are declared,
     * and before any provider is read.
     */
    init {
        injectDependencies()
    }

    override fun attachView(view: Any) {
        // Casts unchecked, so a view of any other type throws ClassCastException.
        setView(view as FeedbackLinksView)
    }

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    override fun onStart() {
    }

    override fun onResume() {

        // Only the first resume queries the repositories; phone and mail are written into the
        // shared links object so the view can show them with the other channels.
        if (chatsLinks == null) {
            chatsLinks = taxiCompanyProvider.chatsLinks
            // set phone
            chatsLinks?.phone = getPhone()
            chatsLinks?.mail = getMailAddress()
        }
        // A fresh listener is built on each resume, and the view receives the links even when the
        // repository returned null.
        view.showLinks(createContactClickListener(), chatsLinks)

    }


    override fun onDestroy() {
        // Cancels a call request still in flight so no callback reaches a destroyed view.
        disposables.dispose()
    }

    fun setView(view: FeedbackLinksView) {
        this.view = view
    }


    fun injectDependencies() {
        // Injects the @Inject fields through the application-wide injector.
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

}
