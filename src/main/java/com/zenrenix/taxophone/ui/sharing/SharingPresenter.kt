/*
 * Supplies the referral screen. It reads the referral code, terms link, promo message and three
 * bonus levels from the promotion repository and pushes them into SharingView, along with click
 * lambdas for copy, open link and share. Dependencies are injected in init, and attachView must
 * come before finishScreen, which uses the view. The start mode set by the activity chooses the
 * analytics event name, and analyticsAction records whether a share tap happened before
 * showProgress reports it.
 */
package com.zenrenix.taxophone.ui.sharing

import analytics.AnalyticsTracker
import android.content.Context
import android.content.Intent
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import app.log.AppLogger
import app.promotion.PromotionRepository
import app.util3.StringUtils
import app.util3.UrlLauncher
import sharing.SharingView
import com.zenrenix.taxophone.ui.sharing.SharingView as SharingContract
import appstate.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.ui.sharing.SharingActivity.StartMode
import java.util.Date
import javax.inject.Inject

/**
 * Presenter для окна реферальной ссылки
 *
 *
 * Получает данные от провайдера акций для отображения кода и значений реферальных бонусов.
 * Обрабатывает нажатия на кнопки.
 *
 */
class SharingPresenter(private val context: Context) : SharingContract {
    /**
     * Nullable: with no listener the copy action still copies, but no message is shown.
     */
    private var listener: SharingContract.SharingListener? = null
    /**
     * finishScreen before attachView fails here, because the lateinit is not yet set.
     */
    private lateinit var view: SharingView

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var promotionProvider: PromotionRepository

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var loggingProvider: AppLogger

    /**
     * Package whose launcher intent is offered first in the share chooser when it is installed.
     */
    private val shareTargetPackage = "com.instagram.android"
    private var startMode: StartMode = StartMode.UNKNOWN

    /**
     * Starts as referral_close and becomes referral_share after a share tap. It is never reset in
     * this class, so later showProgress calls keep reporting the share.
     */
    private var analyticsAction = "referral_close"

    /**
     * Injection runs in the constructor, so injected fields are usable right after construction.
     */
    init {
        injectDependencies()
    }


    override fun showProgress() {
        val eventData = Bundle()
        // MENU sends ANALYTICS_SHOW_MENU; ORDER_FINISH, PUSH and UNKNOWN all send
        // ANALYTICS_SHOW_ORDER.
        eventData.putString("action", if (analyticsAction.isNotEmpty()) analyticsAction else "referral_close")

        analyticsProvider.logEventWithBundle(
            if (startMode == StartMode.MENU ) ANALYTICS_SHOW_MENU
            else ANALYTICS_SHOW_ORDER, eventData)
    }

    /**
     * Read fresh on each access, so the copy lambda sees the current suffix; null becomes empty.
     */
    private val referralCode: String
        get() = promotionProvider.sharedRefCodeSuffix ?: ""


    override fun onStart() {
    }

    fun setView(view: SharingView) {
        this.view = view
    }

    override fun getAnalytics(): AnalyticsTracker = analyticsProvider

    override fun setListener(listener: SharingContract.SharingListener?) {
        this.listener = listener
    }

    fun currentListener(): SharingContract.SharingListener? {
        return listener
    }

    override fun onPause() {
    }

    /**
     * A null or non-SharingView argument makes the cast throw.
     */
    override fun attachView(view: Any?) {
        setView(view as SharingView)
    }

    override fun finishScreen() {
        view.setSharePhone(referralCode, createCopyAction())
        val url = promotionProvider.termsLink ?: ""
        val isSharingUrlOpeningEnabled: Boolean = url.isNotEmpty() && (url.startsWith("http://") || url.startsWith("https://"))

        view.setSharingEnabled(isSharingUrlOpeningEnabled, createOpenLinkAction())
        view.setShareClickHandler(createShareAction())

        updateLineValues()
    }

    override fun setShareTarget(source: StartMode) {
        startMode = source
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /**
     * The text comes from the PromotionRepository singleton, not the injected promotionProvider.
     * It never actually returns null.
     */
    private fun createShareIntent(): Intent? {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, PromotionRepository.getInstance().shareText)
        shareIntent.type = "text/plain"
        return shareIntent
    }

    private fun createChooserIntent(): Intent? {
        val sendIntent = createShareIntent()
        if (sendIntent != null) {
            // Null when the package is not installed; then only the plain chooser is shown.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(shareTargetPackage)
            val chooser = Intent.createChooser(sendIntent, context.getString(R.string.activity_referral_sharing_text_title))
            if (launchIntent != null && chooser != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)))
            }
            return chooser
        }
        return null
    }

    private fun formatCopyText(code: String): String {
        return String.format(context.resources.getString(R.string.code_sharing_copy_btn_text), code)
    }

    /**
     * Returns null only after a ParseException, which is logged.
     */
    private fun parseUri(uri: String): Uri? {
        try {
            return Uri.parse(uri)
        } catch (e: ParseException) {
            // Некорректную ссылку только логируем
            loggingProvider.logException(e)
        }
        return null
    }

    /**
     * An empty code does nothing: no clipboard write and no message.
     */
    private fun createCopyAction(): () -> Unit {
        return {
            val code = referralCode
            if (code.isNotEmpty()) {
                StringUtils.copyToClipboard(context, code)
                currentListener()?.onShareUrl(formatCopyText(code))
            }
        }
    }

    private fun createOpenLinkAction(): () -> Unit {
        return {
            // Reads the link again at click time, not the value checked in finishScreen.
            val url = promotionProvider.termsLink ?: ""
            if (url.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = parseUri(url)
                if (uri != null) {
                    intent.data = uri
                    val pm = context.packageManager
                    if (intent.resolveActivity(pm) != null) {
                        context.startActivity(intent)
                    } else if (uri.toString().startsWith("http")) {
                        // Нет приложения для ссылки: открываем http-ссылку отдельно
                        UrlLauncher.openHttpLink(context, url, loggingProvider)
                    }
                }
            }
        }
    }

    private fun createShareAction(): () -> Unit {
        return {
            // Order: mark the action for showProgress, store the share time in milliseconds, log
            // the tap, open the chooser, then log the share. The share is logged whether or not
            // the user finishes it.
            analyticsAction = "referral_share"
            promotionProvider.setLastSharedDate(Date().time)
            analyticsProvider.logUserId(ANALYTICS_ADD_REF_SHARE_TAP)
            context.startActivity(createChooserIntent())
            trackCodeShared()
            analyticsProvider.logStateRestored()
        }
    }

    private fun trackCodeShared() {
        analyticsProvider.logEventWithBundle(ANALYTICS_ADD_REF_CODE_SHARE, Bundle())
    }

    private fun updateLineValues() {
        // A null promo message throws here; an empty one leaves the first line untouched.
        val message = PromotionRepository.getInstance().promoMessage!!
        if (message.isNotEmpty()) {
            view.setFirstLineValue(message)
        }
        // For each level a positive fixed sum wins over a percent, a percent gets a % suffix, and
        // neither gives an empty line. For example, sum 0 and percent 10 shows the formatted 10
        // with %, while sum 150 and percent 5 shows only 150.
        val amountB = promotionProvider.level1BonusSum
        val amountA = promotionProvider.level1BonusPercent
        if (amountB > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountB)
            view.setSecondLineValue(valueText)
        } else if (amountA > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountA)
            view.setSecondLineValue(valueText + "%")
        } else {
            view.setSecondLineValue("")
        }
        val amountD = promotionProvider.level2BonusSum
        val amountC = promotionProvider.level2BonusPercent
        if (amountD > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountD)
            view.setThirdLineValue(valueText)
        } else if (amountC > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountC)
            view.setThirdLineValue(valueText + "%")
        } else {
            view.setThirdLineValue("")
        }
        val amountF = promotionProvider.level3BonusSum
        val amountE = promotionProvider.level3BonusPercent
        if (amountF > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountF)
            view.setFourLineValue(valueText)
        } else if (amountE > 0) {
            val valueText = String.format(paymentProvider.floatFormat, amountE)
            view.setFourLineValue(valueText + "%")
        } else {
            view.setFourLineValue("")
        }
    }

    /**
     * Analytics event names sent by showProgress and the share action.
     */
    companion object {
        private const val ANALYTICS_SHOW_ORDER = "on_referral_show"
        private const val ANALYTICS_SHOW_MENU = "on_referral_from_menu_show"
        private const val ANALYTICS_ADD_REF_SHARE_TAP = "share_clicked"
        private const val ANALYTICS_ADD_REF_CODE_SHARE = "on_referral_code_share"
    }
}
