/*
 * Drives the sign-in screen through AuthView2: start binds the inputs, startAuth asks for an SMS
 * code, and a code, typed or read from an SMS, goes to finishAuth. Every successful request is
 * followed by a client list reload and ends in the profile state. Requests live in requests so
 * cancelPending can drop them, while view subscriptions stay in disposables until destroy. busy
 * blocks a second code check, and the code stage decides whether resume listens for SMS again.
 * setView must come before start or any callback.
 */
package com.zenrenix.taxophone.ui.auth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import analytics.AnalyticsTracker
import app.client.ClientInfoRepository
import app.company.TaxiCompanyRepository
import app.garlavex.GarlaVexManager
import app.language.LanguageManager
import app.log.AppLogger
import app.promotion.PromotionRepository
import app.startup.SessionDataLoader
import appstate.PaymentManager
import auth.AuthProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthCooldownTimer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import push.PushMessageHandler
import javax.inject.Inject

/**
 * Sign-in flow of the auth screen: phone (start auth, an SMS code is sent), the four-digit code
 * (typed or taken from the SMS consent result 848), then the client's profile. Without a phone
 * number nothing is sent.
 */
class AuthPresenterImpl(val context: Context) : AuthScreen {

    /**
     * All injected fields are filled by the inject(this) call in init, before setView or start can
     * run.
     */
    @Inject
    lateinit var analyticsTracker: AnalyticsTracker

    @Inject
    lateinit var sessionDataLoader: SessionDataLoader

    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var clientInfoRepository: ClientInfoRepository

    @Inject
    lateinit var languageManager: LanguageManager

    @Inject
    lateinit var appLogger: AppLogger

    @Inject
    lateinit var paymentManager: PaymentManager

    @Inject
    lateinit var promotionRepository: PromotionRepository

    @Inject
    lateinit var pushMessageHandler: PushMessageHandler

    @Inject
    lateinit var taxiCompanyRepository: TaxiCompanyRepository

    @Inject
    lateinit var garlaVexManager: GarlaVexManager

    /** The black-list dialog offers mail instead of a call when set. */
    var isMailMode: Boolean = false

    /**
     * Late-initialised: any call that reaches the view before setView throws.
     */
    private lateinit var view: AuthView2
    private var callback: AuthScreen.AuthScreenCallback? = null
    /**
     * Subscriptions that live as long as the presenter, the code stream and the camera permission
     * request; only destroy disposes them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Network requests; cancelPending clears them and keeps the container usable, while destroy
     * disposes it for good.
     */
    private val requests = CompositeDisposable()

    /**
     * start seeds phone from the provider; the profile state refills name and email from the
     * current client.
     */
    private var phone: String = ""
    private var name: String = ""
    private var email: String = ""
    private var birthday: String? = null
    private var privacyAccepted = false
    private var startMode = false
    private var exitOnBack = false
    /**
     * True while a start, finish or profile request runs; sendAuthFinishRequest returns early
     * while it is set.
     */
    private var busy = false
    /**
     * Set by any profile edit or new photo, cleared whenever the profile is redrawn from the
     * repository.
     */
    private var changed = false
    private var photoUri: Uri? = null
    /**
     * Non-null exactly while the SMS receiver is registered; listenForSms and stopListeningForSms
     * keep the two in step.
     */
    private var smsReceiver: GeoProviders? = null

    init {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun setView(view: AuthView2) {
        this.view = view
    }

    override fun setCallback(callback: AuthScreen.AuthScreenCallback) {
        this.callback = callback
    }

    override fun setStartMode(isStartMode: Boolean) {
        startMode = isStartMode
    }

    override fun setExitOnBack(exitOnBack: Boolean) {
        this.exitOnBack = exitOnBack
    }

    override fun getAnalytics(): AnalyticsTracker = analyticsTracker

    override fun initTopBar(topBarView: TopBarView, onViewInitCallback: VoidCallback) {
        view.setupTopBar(topBarView, R.string.activity_auth_title_after, true, onViewInitCallback)
    }

    override fun start() {
        phone = authProvider.phoneNumber ?: ""
        // Every phone edit stores the text and re-checks the start button.
        view.setPhone(phone, EditorInfo.IME_ACTION_DONE, PHONE_MASK, { phone = it; updateStartAuth() }, PHONE_PREFIX)
        view.setName(name, true) { name = it }
        view.setMail(email, true) { email = it }
        view.setPrivacyAcceptListener { privacyAccepted = it; updateStartAuth() }
        view.setStartAuthButton(R.string.auth_view_start_auth_button) { startAuth() }
        // The repeat request button is not gated by updateStartAuth, which is why startAuth checks
        // the phone again.
        view.setNextRequestButton(R.string.auth_view_next_request_button, true) { startAuth() }
        view.setEnterButton({ sendAuthFinishRequest(it) }, ContextCompat.getDrawable(context, R.drawable.ic_auth_view_enter)!!)
        // Only a code of exactly CODE_LENGTH characters is sent: "123" is ignored, "1234" goes to
        // sendAuthFinishRequest.
        disposables.add(view.getCodeSubject()
            .filter { it.length == CODE_LENGTH }
            .subscribe({ sendAuthFinishRequest(it) }, { ExceptionLoggerRef(appLogger).invoke(it) }))
        updateStartAuth()
        // Always opens on the input state; startLoading may later switch to the profile.
        view.displayState = AuthView.DisplayState.INPUT_INFO
        view.showCurrentState()
    }

    override fun startLoading() {
        // Without a confirmed mail uri nothing is loaded; the screen is only marked as
        // first-loaded.
        if (!authProvider.hasMailConfirmedUri()) {
            view.markFirstLoadDone()
            return
        }
        view.showProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
        // Auto sign-in uses the phone set by start and the saved login; otherwise
        // Single.just(true) is a no-op first step, so withClients only fetches the client list.
        if (authProvider.canAutoSignIn()) {
            requests.add(withClients(authProvider.fastAuth(phone, authProvider.savedLogin, null, null, false))
                .subscribe({ FastAuthSuccessRef(this).invoke(it) }, { FastAuthErrorRef(this).invoke(it) }))
        } else {
            requests.add(withClients(Single.just(true))
                .subscribe({ UserDataLoadSuccessRef(this).invoke(it) }, { UserDataLoadFailureRef(this).invoke(it) }))
        }
    }

    /**
     * Example: a filled phone with privacy not ticked leaves the button off; ticking it turns the
     * button on.
     */
    private fun updateStartAuth() = view.setStartAuthEnabled(phone.isNotEmpty() && privacyAccepted)

    /** Asks the server to send the SMS code; an empty phone number is refused without a request. */
    private fun startAuth() {
        if (phone.isEmpty()) {
            callback?.showError(R.string.auth_view_phone_empty_error)
            return
        }
        busy = true
        view.setStartAuthProgressState(true)
        // The request runs on io and its result is delivered on the main thread.
        requests.add(authProvider.startAuth(email, phone)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ StartAuthSuccessRef(this).invoke(it) }, { StartAuthErrorRef(this).invoke(it) }))
    }

    fun onStartAuthSuccess(codeSent: Boolean) {
        busy = false
        view.setStartAuthProgressState(false)
        // false means no code was sent, shown as too frequent SMS; the screen stays on the phone
        // input.
        if (!codeSent) {
            callback?.showError(R.string.activity_auth_too_frequent_sms_error)
            return
        }
        analyticsTracker.logAuthEvent()
        view.setCodeSendMessage(context.getString(R.string.auth_view_code_sent_fmt, phone))
        view.setConfirmationCode("")
        // Clears any earlier code, switches to the code stage and starts SMS consent listening,
        // which resume repeats while this stage lasts.
        view.displayState = AuthView.DisplayState.CHECK_CODE
        view.showCurrentState()
        callback?.hideKeyboard()
        listenForSms()
    }

    fun onStartAuthError(error: Throwable) {
        busy = false
        view.setStartAuthProgressState(false)
        appLogger.logHandledException(error)
        // The dialog needs a FragmentActivity for its fragment manager; any other context or error
        // gets a snackbar with the error's message or the generic text.
        if (error is AuthCooldownTimer.ApiErrorFallbackException && context is FragmentActivity) {
            HelperFactory.invoke().show(context.supportFragmentManager, AuthTooFrequentTag)
        } else {
            view.showSnackbar(error.message ?: context.getString(R.string.activity_end_auth_error))
        }
    }

    fun sendAuthFinishRequest(code: String) {
        // Drops a second call while one runs, e.g. when the SMS code and a typed code arrive
        // together; the success or error handler resets busy.
        if (busy) return
        busy = true
        view.setCodeInputButtonsState(false)
        view.showProgress(true, AuthView.ProgressBarMode.START_AUTH)
        // name.isNotEmpty() tells finishAuth whether a name was typed; success reloads the clients
        // before the profile is shown.
        requests.add(withClients(authProvider.finishAuth(phone, code, authProvider.savedLogin, email, name.isNotEmpty()))
            .subscribe({ EndAuthSuccessRef(this).invoke(it) }, { EndAuthErrorRef(this).invoke(it) }))
    }

    fun onEndAuthSuccess(clients: List<*>) {
        // SMS listening stops only on success; after an error the receiver stays registered while
        // the user retries.
        stopListeningForSms()
        onUserDataLoadSuccess(clients)
    }

    fun onEndAuthError(error: Throwable) {
        busy = false
        appLogger.logHandledException(error)
        // The screen stays on the code stage with its buttons enabled again and the code marked
        // wrong.
        view.showProgress(false, AuthView.ProgressBarMode.NONE)
        view.setCodeInputButtonsState(true)
        view.showCodeError(true, true)
    }

    fun onFastAuthSuccess(clients: List<*>) = onUserDataLoadSuccess(clients)

    fun onFastAuthError(error: Throwable) = onUserDataLoadFailure(error)

    /** Shows the signed-in client's profile. */
    fun onUserDataLoadSuccess(clients: List<*>) {
        // Reached after finish, fast auth, a profile save or discardChanges; the profile is read
        // from clientInfoRepository.currentClient.
        busy = false
        changed = false
        view.showProgress(false, AuthView.ProgressBarMode.NONE)
        view.markFirstLoadDone()
        val client = clientInfoRepository.currentClient
        // With no current client the typed name and mail are kept, while birthday is taken as is
        // and becomes null.
        name = client?.name ?: name
        email = client?.email ?: email
        birthday = client?.birthday
        // Only name and mail edits mark changes; the phone and birthday fields get empty handlers.
        view.setProfileName(name, true) { name = it; onProfileChanged() }
        view.setProfileMail(email, true) { email = it; onProfileChanged() }
        view.setProfilePhone(authProvider.phoneNumber ?: phone, EditorInfo.IME_ACTION_DONE, PHONE_MASK) {}
        view.setProfileBirthDay(birthday, true) {}
        view.setUpdateProfileButton(R.string.auth_view_update_profile_button, false) { sendUserData() }
        // Saving starts disabled until onProfileChanged enables it.
        view.setUpdateProfileButtonState(false)
        view.displayState = AuthView.DisplayState.PROFILE
        view.showCurrentState()
    }

    fun onUserDataLoadFailure(error: Throwable) {
        busy = false
        appLogger.logHandledException(error)
        view.showProgress(false, AuthView.ProgressBarMode.NONE)
        // Clears the progress and marks the first load done, but keeps the current state, so the
        // input form remains.
        view.markFirstLoadDone()
    }

    fun onUserDataSendFailure(error: Throwable) {
        busy = false
        appLogger.logHandledException(error)
        view.setProfileUpdateProgressState(false)
        view.showSnackbar(error.message ?: context.getString(R.string.activity_end_auth_error))
    }

    private fun onProfileChanged() {
        changed = true
        view.setUpdateProfileButtonState(true)
    }

    private fun sendUserData() {
        // Keeps the current client's mail informing choice, false with no client, and sends the
        // other fields as null; success redraws the profile and resets changed.
        busy = true
        view.setProfileUpdateProgressState(true)
        val client = clientInfoRepository.currentClient
        requests.add(withClients(clientInfoRepository.updateClientProfile(
            name, email, birthday, client?.isUseEmailInforming ?: false, null, null, null))
            .subscribe({ UserDataLoadSuccessRef(this).invoke(it) }, { UserDataSendFailureRef(this).invoke(it) }))
    }

    /** Runs the request, then reloads the client list; results come back on the main thread. */
    @Suppress("UNCHECKED_CAST")
    private fun withClients(request: Single<*>): Single<List<*>> =
        (request as Single<Any>).flatMap { clientInfoRepository.fetchClientInfos() as Single<Any> }
            .map { it as? List<*> ?: listOf(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /** The profile photo needs the camera; the answer comes to onPermissionProcessSuccess. */
    private fun requestPhoto() {
        // Without a FragmentActivity the permission cannot be asked, so nothing happens.
        val activity = context as? FragmentActivity ?: return
        // requestEach emits one Permission per permission asked, here only the camera.
        disposables.add(RxPermissions(activity).requestEach(Manifest.permission.CAMERA)
            .subscribe({ PermissionSuccessRef(this).invoke(it) }, { PermissionFailureRef(this).invoke(it) }))
    }

    fun onPermissionProcessSuccess(permission: Permission) {
        val activity = context as? Activity ?: return
        // Granted opens the camera with REQUEST_PHOTO; refused opens a picker for any image type
        // with REQUEST_IMAGE.
        if (permission.granted) {
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO)
        } else {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
        }
    }

    fun onPermissionProcessFailure(error: Throwable) = appLogger.logHandledException(error)

    override fun setProfileImageUri(uri: Uri) = showPhotoPreview(uri)

    override fun showPhotoPreview(uri: Uri) {
        // A camera app may hand back the content uri twice in one string; the second one is kept.
        val cleaned = ContentUriPatternFactory.invoke().split(uri.toString()).lastOrNull { it.isNotEmpty() }
        // If splitting leaves a non-empty last piece that differs from the whole string, that
        // piece is rebuilt as a content uri; otherwise the uri is kept as given.
        photoUri = if (cleaned != null && cleaned != uri.toString()) Uri.parse("content://$cleaned") else uri
        // photoUri was just assigned, so it is non-null; a null stream or an undecodable image
        // leaves the photo as it was, and use closes the stream.
        context.contentResolver.openInputStream(photoUri!!)?.use {
            android.graphics.BitmapFactory.decodeStream(it)?.let { bitmap -> setProfileBitmap(bitmap) }
        }
    }

    override fun setProfileBitmap(bitmap: Bitmap) {
        // Tapping the shown photo asks for the camera again, and any new photo counts as a profile
        // change.
        view.setProfileBitmap(bitmap) { requestPhoto() }
        onProfileChanged()
    }

    override fun getPhotoUri(): Uri? = photoUri

    /** Takes the four-digit code out of the SMS text and sends it. */
    override fun onSmsCodeReceived(message: String) {
        // A message without a match is ignored; a found code is shown in the field and sent at
        // once, with busy dropping a duplicate send.
        val code = FourDigitCodePatternFactory.invoke().find(message)?.value ?: return
        view.setConfirmationCode(code)
        sendAuthFinishRequest(code)
    }

    /** SMS User Consent: the receiver's consent intent is started for result 848. */
    private fun listenForSms() {
        val activity = context as? Activity ?: return
        // Already registered: no second receiver is added.
        if (smsReceiver != null) return
        // A null sender accepts a consent SMS from any number.
        SmsRetriever.getClient(activity).startSmsUserConsent(null)
        smsReceiver = GeoProviders().also {
            it.smsBroadcastReceiverListener = object : GeoProviders.SmsListener {
                override fun onConsent(intent: Intent?) {
                    intent?.let { consent -> activity.startActivityForResult(consent, REQUEST_SMS_CONSENT) }
                }

                override fun onTimeout() = stopListeningForSms()
            }
            // SEND_PERMISSION limits senders to holders of that permission; the receiver is
            // exported because the broadcast comes from outside the app.
            ContextCompat.registerReceiver(activity, it, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }
    }

    private fun stopListeningForSms() {
        // Unregisters through context, the same Activity it was registered on; clearing the field
        // makes repeat calls harmless and lets listenForSms register again.
        smsReceiver?.let { context.unregisterReceiver(it) }
        smsReceiver = null
    }

    override fun isCodeStage(): Boolean = view.displayState == AuthView.DisplayState.CHECK_CODE

    /**
     * Drops running requests and the SMS receiver before going back to the phone input.
     */
    override fun returnToInput() {
        cancelPending()
        stopListeningForSms()
        view.displayState = AuthView.DisplayState.INPUT_INFO
        view.showCurrentState()
    }

    override fun cancelCheck() {
        cancelPending()
        // Goes to the profile when a client is already known, otherwise to the input form; the SMS
        // receiver is left as it is.
        view.displayState = if (clientInfoRepository.currentClient != null) AuthView.DisplayState.PROFILE
        else AuthView.DisplayState.INPUT_INFO
        view.showCurrentState()
    }

    /**
     * Redraws the profile from the repository, which drops unsaved edits and resets changed.
     */
    override fun discardChanges() = onUserDataLoadSuccess(emptyList<Any>())

    override fun clearState() {
        // Resets only the typed fields and the change flag.
        phone = ""
        name = ""
        email = ""
        changed = false
    }

    override fun cancelPending() {
        // clear disposes the running requests but accepts new ones; busy is reset because no
        // handler will run for them.
        requests.clear()
        busy = false
    }

    override fun isBusy(): Boolean = busy

    override fun getHasChanges(): Boolean = changed

    override fun pause() = stopListeningForSms()

    /**
     * Paired with pause: the receiver is dropped while paused and registered again only during the
     * code stage.
     */
    override fun resume() {
        if (isCodeStage()) listenForSms()
    }

    override fun destroy() {
        stopListeningForSms()
        // After dispose both containers dispose anything added later, so the presenter cannot be
        // started again.
        requests.dispose()
        disposables.dispose()
    }

    companion object {
        /**
         * Request codes passed to startActivityForResult; results reach the activity under the
         * same codes.
         */
        const val REQUEST_IMAGE = 845
        const val REQUEST_PHOTO = 846
        const val REQUEST_SMS_CONSENT = 848
        private const val CODE_LENGTH = 4
        /**
         * Ten underscore slots follow the prefix, one per digit to type.
         */
        private const val PHONE_MASK = "+7 (___) ___-__-__"
        private const val PHONE_PREFIX = "+7"
        private const val AuthTooFrequentTag = "AUTH_TOO_FREQUENT_DIALOG"
    }
}
