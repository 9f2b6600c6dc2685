/*
 * Runs the PIN setup and reset screen as a small state machine over the view's DisplayMode, moving
 * NONE to INTRO to CODE_INPUT and, where a fingerprint is available, to FINGER_INFO before
 * finishing. refreshUi picks the starting mode from stored session data and attaches the view
 * listeners that drive handleNextStep. Choosing reset runs an Rx chain that unregisters the device
 * for push and then wipes local auth, client, payment and session data. The view must be set
 * before refreshUi or any listener runs, because every step reads and writes view.displayMode.
 */
package app.pin

import android.content.Context
import android.os.Handler
import android.os.Looper
import analytics.AnalyticsTracker
import app.client.ClientInfoRepository
import app.log.AppLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import app.startup.SessionDataLoader
import app.ui.pin.PinCodeView
import app.ui.pin.PinInfoView
import app.ui.pin.PinResetView
import app.util3.FingerprintUtils
import appstate.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import auth.AuthProvider
import java.io.File
import javax.inject.Inject
import push.PushMessageHandler

class PinPresenter(
        private val context: Context
) : PinContract {

    private lateinit var view: PinCodeContract
    private var navigator: Navigator? = null
    /**
     * Holds the unregister subscription so onDestroy can dispose it and no callback reaches the
     * view or navigator after teardown.
     */
    private val disposables = CompositeDisposable()

    @Inject lateinit var loggingProvider: AppLogger
    @Inject lateinit var applicationProvider: SessionDataLoader
    @Inject lateinit var pushProvider: PushMessageHandler
    @Inject lateinit var authProvider: AuthProvider
    @Inject lateinit var paymentProvider: PaymentManager
    @Inject lateinit var clientProvider: ClientInfoRepository
    @Inject lateinit var analyticsProvider: AnalyticsTracker

    init {
        // The lateinit providers below are filled here, in the constructor, so they are ready
        // before any other method reads them.
        injectDependencies()
    }

    override fun setView(view: PinCodeContract) {
        this.view = view
    }

    override fun setNavigator(navigator: Navigator?) {
        this.navigator = navigator
    }

    fun getNavigator(): Navigator? = navigator

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
        disposables.clear()
    }

    /**
     * In INTRO, back closes the screen; in CODE_INPUT, it returns to INTRO. In FINGER_INFO it
     * returns to CODE_INPUT when no PIN is stored yet and closes otherwise. CODE_RESET closes, and
     * NONE does nothing.
     */
    override fun onBackPressed() {
        val displayMode = view.displayMode
        if (displayMode == DisplayMode.INTRO) {
            navigator?.finish()
            return
        }

        val currentMode: DisplayMode = view.displayMode
        if (currentMode === DisplayMode.CODE_INPUT) {
            view.displayMode = DisplayMode.INTRO
            view.showDisplayMode()
            return
        }

        if (view.displayMode === DisplayMode.FINGER_INFO) {
            val pinMD5: CharSequence? = applicationProvider.getUserPin()
            if (pinMD5.isNullOrEmpty()) {
                view.displayMode = DisplayMode.CODE_INPUT
                view.showDisplayMode()
                return
            }
        }

        if (view.displayMode === DisplayMode.FINGER_INFO || view.displayMode === DisplayMode.CODE_RESET) {
            navigator?.finish()
            return
        }
    }

    override fun refreshUi() {
        // The mode is set before the sub-views are wired and shown, so showDisplayMode and the
        // title check below both see the resolved mode.
        view.displayMode = resolveDisplayMode()
        view.setupPinInfoView(createPinInfoListener())
        view.setupCodeInputView(createCodeInputListener())
        view.setupCodeResetView(createCodeResetListener())
        view.showDisplayMode()

        val displayMode: DisplayMode = view.displayMode
        // Only the reset screen shows a top bar and title; every other mode clears the title and
        // hides the bar.
        val shouldShowTopBar: Boolean = displayMode === DisplayMode.CODE_RESET
        if (shouldShowTopBar) {
            view.setTitle(context.getString(R.string.code_reset_top_bar_title))
        } else {
            view.setTitle("")
        }
        view.setTopBarVisible(shouldShowTopBar)
    }

    private fun unregisterPush() {
        navigator?.setLoading(true)
        val disposable = buildPinCheckSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { success: Boolean? -> pushProvider.resetPushTokenProcessed() }
                .subscribe({ success: Boolean? -> onUnregisterPushSuccess(success) }) { throwable: Throwable -> onUnregisterPushFailure(throwable) }
        disposables.add(disposable)
    }

    /**
     * Advances one step: NONE goes to INTRO and INTRO goes to CODE_INPUT, each followed by
     * showDisplayMode at the end. CODE_INPUT and FINGER_INFO return early, and CODE_RESET returns
     * without changing anything.
     */
    private fun handleNextStep() {
        val currentMode: DisplayMode = view.displayMode
        if (currentMode === DisplayMode.NONE) {
            view.displayMode = DisplayMode.INTRO
        } else if (view.displayMode === DisplayMode.INTRO) {
            view.displayMode = DisplayMode.CODE_INPUT
        } else if (view.displayMode === DisplayMode.CODE_INPUT) {
            if (FingerprintUtils.hasFingerprint()) {
                view.displayMode = DisplayMode.FINGER_INFO
                view.showDisplayMode()

                // This needs a Looper on the calling thread; listener callbacks from the view
                // arrive on the main thread, which has one.
                val looper = Looper.myLooper()!!
                // Focus is requested 250 ms after the FINGER_INFO mode is shown, not at once.
                Handler(looper).postDelayed({ navigator?.focusCodeInput() }, 250)
                return
            } else {
                navigator?.finish()
                return
            }
        } else if (view.displayMode === DisplayMode.FINGER_INFO) {
            navigator?.finish()
            return
        } else {
            return
        }

        view.showDisplayMode()
    }

    private fun createCodeInputListener(): PinCodeView.PinCodeListener {
        return object : PinCodeView.PinCodeListener {
            override fun onPinSet(pinCode: String) {
                handleNextStep()

                applicationProvider.setPinCode(pinCode)
                applicationProvider.setWordEnabled(true)
            }

            override fun onPinEntered(pinCode: String) {
                // Matching ignores case, so an entered "ab12" is accepted against a stored "AB12".
                val isValidPinCode = pinCode.lowercase() == applicationProvider.getUserPin().lowercase()
                if (isValidPinCode) {
                    view.setCodeInputEnabled(true)
                    handleNextStep()
                } else {
                    // A wrong PIN disables input and leaves the mode unchanged, so no step is
                    // taken.
                    view.setCodeInputEnabled(false)
                }
            }

            override fun onFingerprintRequested() {

            }

            override fun onRemindRequested() {

            }
        }
    }

    private fun createCodeResetListener(): PinResetView.PinResetListener {
        return PinResetView.PinResetListener { unregisterPush() }
    }

    /**
     * Gives INTRO when a code is required and no PIN is stored, CODE_RESET when one is stored, and
     * NONE when no code is required.
     */
    private fun resolveDisplayMode(): DisplayMode {
        return if (applicationProvider.isCodeOrBiometricRequired()) {
            if (applicationProvider.getUserPin().isNullOrEmpty()) DisplayMode.INTRO else DisplayMode.CODE_RESET
        } else {
            DisplayMode.NONE
        }
    }

    private fun createPinInfoListener(): PinInfoView.PinInfoListener {
        return object : PinInfoView.PinInfoListener {
            override fun onPositive() {
                // Confirming in FINGER_INFO enables the flag before handleNextStep finishes the
                // screen; confirming in INTRO only moves on to CODE_INPUT.
                if (view.displayMode === DisplayMode.FINGER_INFO) {
                    applicationProvider.setWordEnabled(true)
                }
                handleNextStep()
            }

            override fun onNegative() {
                navigator?.finish()
            }
        }
    }

    private fun onUnregisterPushFailure(throwable: Throwable) {
        loggingProvider.logException(throwable)
        navigator?.setLoading(false)
        navigator?.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun onUnregisterPushSuccess(success: Boolean?) {
        // A null or false result is handled like a failure and shows the same error.
        if (success != null && success) {
            // Clears the stored auth, client, payment and application data
            authProvider.clearTempAuth()
            authProvider.clearToken()
            authProvider.clearPhoneNumber()

            analyticsProvider.clearSession()

            clientProvider.clearClients()

            applicationProvider.clearAppId()

            paymentProvider.clearPaymentCache()
            paymentProvider.clearCardCaches()

            // After its caches are cleared, any remaining payment options object is switched to
            // cash.
            paymentProvider.getPaymentOptions()?.setUseCash()

            applicationProvider.clearSessionLocks()
            applicationProvider.clearWord()
            applicationProvider.clearUserPin()

            deleteProfilePhoto()

            navigator?.setLoading(false)
            navigator?.showUnregistered()
        } else {
            navigator?.setLoading(false)
            navigator?.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun deleteProfilePhoto() {
        // Removes the profile image from app-private storage if it exists; a missing file is
        // skipped.
        val profile = File(context.filesDir, "profile.jpg")
        profile.takeIf { it.exists() }?.delete()
    }

    private fun buildPinCheckSingle(): Single<Boolean> {
        // Without a stored phone number there is nothing to unregister, so the chain succeeds at
        // once with true and goes straight to clearing data.
        return if (authProvider.getPhoneNumber().isNullOrEmpty()) {
            Single.just(true)
        } else {
            pushProvider.unregisterDeviceAsync(authProvider.getPhoneNumber(), true)
        }
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

}
