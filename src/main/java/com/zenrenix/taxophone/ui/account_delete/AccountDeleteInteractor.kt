/*
 * Implements the presenter side of account deletion. dismiss() prepares the view with a masked
 * phone hint, a phone input carrying a watcher and a confirm action, and a disabled delete button.
 * Each edit compares the input with the stored temp auth and enables deletion only on an exact
 * match; confirming runs deleteAccount and then clearAllAddresses on an io thread and handles the
 * result on the main thread. Success clears PIN and session locks and shows a result dialog whose
 * button wipes local data and calls onDeleteConfirmed 750 ms later, while failures are logged and
 * shown in an error dialog.
 */
package com.zenrenix.taxophone.ui.account_delete

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.startup.SessionDataLoader
import auth.AuthProvider
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthCooldownTimer
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.dialog2.MessageDialog
import java.io.File
import java.util.Locale
import javax.inject.Inject
import app.log.AppLogger
import appstate.PaymentManager
import app.promotion.PromotionRepository
import push.PushMessageHandler
import views.AccountDeleteView
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteView as AccountDeletePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Бизнес-логика удаления аккаунта.
 * Отвечает за подтверждение номера телефона, запрос удаления аккаунта
 * и очистку локальных данных приложения после успешной операции.
 */
class AccountDeleteInteractor(private val context: Context) : AccountDeletePresenter {

    private lateinit var view: AccountDeleteView
    /**
     * Every call through the listener is null-safe, so callbacks made before setListener are
     * simply dropped.
     */
    private var listener: AccountDeletePresenter.AccountDeleteListener? = null

    /**
     * True only while the typed phone matches the stored one; it gates the confirm action.
     */
    private var deleteEnabled = false

    @Inject lateinit var analyticsProvider: AnalyticsTracker
    @Inject lateinit var authProvider: AuthProvider
    @Inject lateinit var loggingProvider: AppLogger
    @Inject lateinit var clientProvider: ClientInfoRepository
    @Inject lateinit var applicationProvider: SessionDataLoader
    @Inject lateinit var paymentProvider: PaymentManager
    @Inject lateinit var promotionProvider: PromotionRepository
    @Inject lateinit var savedAddressesProvider: SavedAddressesProvider
    @Inject lateinit var pushProvider: PushMessageHandler

    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the client whose payment data must be cleared; it is captured when deletion is
     * requested and reset after clearing, with -1 meaning none.
     */
    private var accountId: Int = CLIENT_ID_DISABLED

    init {
        injectDependencies()
    }

    private fun isSameAsCurrentPhone(phone: String): Boolean {
        // The trimmed input is normalized, with a null result compared as an empty string, and it
        // matches only when no digits are missing and it equals getTempAuth ignoring case.
        val normalizedSaved = authProvider.getTempAuth()
        val converted = authProvider.normalizePhone(phone.trim()) ?: ""
        return authProvider.countMissingDigits(converted) == 0 &&
                normalizedSaved.lowercase(Locale.ROOT) == converted.lowercase(Locale.ROOT)
    }

    private fun clearCacheDir() {
        context.cacheDir.deleteRecursively()
    }

    private fun clearLocalData() {
        // Runs from the success dialog's button: auth, analytics, client and app-id state go
        // first, and per-client payment data only when an id was captured.
        authProvider.clearCodeFromLink()
        authProvider.clearPhoneNumber()
        authProvider.clearTempAuth()

        analyticsProvider.clearSession()
        clientProvider.clearClients()
        applicationProvider.clearAppId()

        if (accountId != CLIENT_ID_DISABLED) {
            paymentProvider.clearClientCards(accountId)
            paymentProvider.clearClientPayment(accountId)
            accountId = CLIENT_ID_DISABLED
        }

        paymentProvider.clearPaymentCache()
        paymentProvider.clearCardCaches()
        paymentProvider.getPaymentOptions()?.setUseCash()
        promotionProvider.clearPromoCodes()

        clearCacheDir()
        deleteProfilePhoto()

        // Analytics is initialised again after its session was cleared, and the listener is told
        // only after REDIRECT_DELAY on the main thread.
        TaxophoneApplication.getApplication().initAnalytics()
        Handler(Looper.getMainLooper()).postDelayed({
            listener?.onDeleteConfirmed()
        }, REDIRECT_DELAY)
    }

    private fun requestAccountDeletion() {
        // The id is read before the request, while the current client still exists; with no
        // current client it stays -1 and no per-client payment data is cleared later.
        accountId = clientProvider.getCurrentClient()?.id ?: CLIENT_ID_DISABLED
        // A successful deletion is followed by clearing all addresses. The result is
        // delivered to the success or failure handler, and the subscription is kept so destroy()
        // can dispose it.
        val d = authProvider.deleteAccount()
            .flatMap { savedAddressesProvider.clearAllAddresses() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAccountDeletedSuccess(it as Boolean) }, { onAccountDeletedFailure(it as Throwable) })
        disposables.add(d)
    }

    private fun createConfirmAction(): () -> Unit = {
        if (deleteEnabled) {
            listener?.onLoadingStateChanged(true, true)
            listener?.onHideKeyboard(view.editView)
            requestAccountDeletion()
        }
    }

    private fun getPhoneError(phone: String): String? {
        // Returns null while digits are still missing, so an incomplete number shows no error; a
        // complete number gets the incorrect-phone message unless it matches.
        if (authProvider.countMissingDigits(phone) != 0) return null
        if (isSameAsCurrentPhone(phone)) return null
        return context.getString(R.string.account_delete_incorrect_phone)
    }

    private fun buildPhoneHint(): String {
        val message = context.getString(R.string.account_delete_hint_msg)
        val phone = authProvider.getTempAuth()
        // Keeps the last four characters and masks the rest: a stored value of 12345678 yields
        // ****5678, while a value of four or fewer characters is shown unmasked.
        val lastChars =
            if (phone.length > 4) phone.substring(phone.length - 4) else phone
        val maskCount = phone.length - lastChars.length
        val hiddenPart = "*".repeat(maskCount)
        return String.format(message, hiddenPart + lastChars)
    }

    private fun createPhoneWatcher(): (String) -> Unit = { phone ->
        deleteEnabled = isSameAsCurrentPhone(phone)
        view.setDeleteButtonState(deleteEnabled)
        view.setHelperText(getPhoneError(phone))
    }

    private fun onAccountDeletedFailure(e: Throwable) {
        loggingProvider.logException(e)
        listener?.onLoadingStateChanged(false, false)
        showErrorDialog(e)
    }

    private fun onAccountDeletedSuccess(success: Boolean) {
        // A false result, unlike an error, goes to the failure variant of the result dialog rather
        // than showErrorDialog.
        if (success) {
            pushProvider.cancelAllNotifications()
            listener?.onLoadingStateChanged(false, true)
            showResultDialog(isSuccess = true)
        } else {
            listener?.onLoadingStateChanged(false, false)
            showResultDialog(isSuccess = false)
        }
    }

    private fun deleteProfilePhoto() {
        val file = File(context.filesDir, PROFILE_PHOTO_FILE)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun showErrorDialog(e: Throwable) {
        // Shown only when the context is an AppCompatActivity. Errors 159 and 160 map to the
        // no-permission and active-order messages; any other error gets an empty message under the
        // same title.
        context.takeIf { it is AppCompatActivity }?.let {
            val activity: AppCompatActivity = it as AppCompatActivity
            val title = activity.getString(R.string.dialog_about_unable_to_cancel_order_title)
            val message = when (e) {
                is AuthCooldownTimer.ApiError159Exception -> context.getString(R.string.account_delete_no_permission_error_msg)
                is AuthCooldownTimer.ApiError160Exception -> context.getString(R.string.account_delete_active_order_error_msg)
                else -> ""
            }
            MessageDialog.DialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setButton1(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
        }
    }

    private fun showResultDialog(isSuccess: Boolean) {
        if (isSuccess) {
            // On success, PIN, word and session locks are cleared before the dialog appears,
            // whether or not its button is pressed.
            applicationProvider.clearUserPin()
            applicationProvider.clearWord()
            applicationProvider.clearSessionLocksAgain()
        }

        context.takeIf { it is AppCompatActivity }?.let {
            val activity: AppCompatActivity = it as AppCompatActivity
            val title = activity.getString(
                if (isSuccess) R.string.dialog_alert_title
                else R.string.dialog_about_unable_to_cancel_order_title
            )
            val message = context.getString(
                if (isSuccess) R.string.account_delete_success_dialog_msg
                else R.string.family_payments_data_load_failure_msg
            )
            // Only the success dialog's button clears local data; the dialog cannot be cancelled,
            // so that button is the only way onward, and the failure button has no action.
            val listener = if (isSuccess) MessageDialog.ClickListener {
                clearLocalData()
            } else null
            MessageDialog.DialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setButton1(R.string.app_error_dialog_btn, listener)
                .setCancelable(false)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
        }
    }

    override fun setListener(listener: AccountDeletePresenter.AccountDeleteListener) {
        this.listener = listener
    }

    override fun start() {}

    override fun destroy() {
        disposables.dispose()
    }

    override fun attachView(view: Any?) {
        setView(view as AccountDeleteView)
    }

    fun setView(view: AccountDeleteView) {
        this.view = view
    }

    override fun getAnalytics(): AnalyticsTracker = analyticsProvider

    override fun dismiss() {
        // Sets up the screen in this order: hint, phone input, disabled button, click handler and
        // keyboard request.
        view.setPhoneHint(buildPhoneHint())
        val phone = authProvider.getPhoneNumber()
        view.initPhoneInput(
            phone,
            authProvider.phonePrefix,
            getPhoneError(authProvider.phonePrefix),
            createPhoneWatcher(),
            createConfirmAction()
        )
        view.setDeleteButtonState(enable = false)
        // A second confirm action is created for the button; both read the same deleteEnabled
        // field.
        view.setButtonClickHandler(createConfirmAction())
        listener?.onShowKeyboard(view.editView)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        view.bindTopBar(topBarView, callback)
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication()
            .injector.apiService
            .inject(this)
    }

    companion object {
        private const val PROFILE_PHOTO_FILE = "profile.jpg"
        private const val REDIRECT_DELAY = 750L
        private const val CLIENT_ID_DISABLED = -1
    }
}
