/*
 * Runs the account screen: it loads the client list, fills the profile header and the orders,
 * bonus, invites and friends-bonus rows, and handles logout and account deletion. The DI graph
 * fills the injected fields in the constructor, and setView must then supply the view before
 * onAttach or setupTopBar, because both reach the view. Loading and logout are RxJava chains that
 * do their work on the io scheduler and deliver results on the main thread. Both chains live in
 * one CompositeDisposable, which onDetach disposes. After a successful logout, local account state
 * is wiped and listener.onSave is posted 750 ms later.
 */
package com.zenrenix.taxophone.ui.user_info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsTracker
import auth.AuthProvider
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.client.ClientInfoRepository
import app.dialog2.MessageDialog
import app.language.LanguageManager
import app.log.AppLogger
import appstate.PaymentManager
import app.ui.bind.TopBarListener
import app.promotion.PromotionRepository
import push.PushMessageHandler
import app.startup.SessionDataLoader
import app.util3.StringUtils
import app.garlavex.GarlaVexManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import com.zenrenix.taxophone.ui.auth.AuthActivity
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.taxophone.ui.sharing.SharingActivity
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import java.io.File
import java.util.Locale
import javax.inject.Inject

/**
 * Holds the Context it is built with. Dialogs need it to be an AppCompatActivity, and the keyboard
 * helper needs it to be an Activity; for any other context those actions do nothing.
 */
class UserInfoPresenter(private val context: Context) : UserInfoView {

    /**
     * Supplies the access token, the stored user name and the token check that gates loading and
     * the top bar; logout clears all three.
     */
    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var promotionProvider: PromotionRepository

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var garlaVexProvider: GarlaVexManager

    @Inject
    lateinit var applicationProvider: SessionDataLoader

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    /**
     * Owns both the client-info load and the logout chain. A disposed CompositeDisposable disposes
     * anything added to it later, so once onDetach has run, this instance starts no new load or
     * logout.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Assigned only through setView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: TopBarListener
    /**
     * Read once in init, so a token that changes after construction is not seen by
     * unregisterPushObservable.
     */
    private var token: String? = null

    /**
     * The public setter is private, so callers attach the listener through setListener.
     */
    var listener: UserInfoView.UserInfoListener? = null
        private set

    /**
     * The injection has to come first: authProvider is lateinit and is read on the very next line.
     */
    init {
        injectDependencies()

        token = authProvider.accessToken
    }

    fun injectDependencies() {
        // Fills every @Inject field of this presenter from the application's injector.
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /*
        -----------------------------------------------------------------------------------------------------------
        #UserInfoView
        -----------------------------------------------------------------------------------------------------------
    */
    override fun onAttach() {
        // Starts loading client data when the screen attaches; it does nothing if there is no
        // token.
        fetchClientInfo()
    }

    override fun onDetach() {
        // Disposing cancels any client-info load or logout chain that is still pending, so no
        // callback reaches a detached view.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    private fun unregisterPushObservable(): Single<Boolean> {
        // With no token, the unregistration is skipped and a ready true is emitted, so logout still
        // goes on to clear local state.
        return if (token.isNullOrEmpty()) Single.just(true) else pushProvider.unregisterDeviceAsync(
            token,
            true
        ) as Single<Boolean>
    }

    /**
     * Exposes the injected AuthProvider itself rather than a copy of its values.
     */
    override fun getUserInfo(): AuthProvider {
        return authProvider
    }

    override fun onLogOut() {
        // A non-AppCompatActivity context leaves the method without showing anything.
        if (context !is AppCompatActivity) {
            return
        }

        // Only the yes button starts logout; cancel, back or an outside tap just closes the
        // dialog.
        MessageDialog.DialogBuilder(context as AppCompatActivity?)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.profile_log_out_msg)
                .setButton1(R.string.app_yes) {
                    unregisterPush()
                }
                .setButton4(android.R.string.cancel, null)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
    }

    override fun showInfo() {
        if (context !is AppCompatActivity) {
            return
        }

        // Same dialog shape as onLogOut; confirming only opens AccountDeleteActivity, and any
        // deletion happens there.
        MessageDialog.DialogBuilder(context as AppCompatActivity?)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.account_delete_dialog_msg)
                .setButton1(R.string.app_yes) {
                    AccountDeleteActivity.start(context)
                }
                .setButton4(R.string.app_no, null)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
    }

    override fun openPhotoPicker() {

    }

    /** Hides the soft keyboard of the screen's window, if a view there has focus. */
    override fun hideKeyboard() {
        // Returns early when the context is not an Activity or when no view has focus; flag 0
        // passes no extra hide options.
        val focused = (context as? Activity)?.currentFocus ?: return
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(focused.windowToken, 0)
    }

    /**
     * Replaces any earlier listener; callbacks already queued, such as the delayed onSave, read
     * the field when they run and so reach the new one.
     */
    override fun setListener(listener: UserInfoView.UserInfoListener) {
        this.listener = listener
    }

    override fun setupTopBar(
        topBar: TopBarView,
        messageCounterListener: Callback?
    ) {
        // Hands the view the top bar, the counter callback and a fresh action listener, and needs
        // setView to have been called first.
        view.bindToTopBar(topBar, messageCounterListener, createTopBarListener())
    }

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    /*
        -----------------------------------------------------------------------------------------------------------
        #Handlers
        -----------------------------------------------------------------------------------------------------------
    */
    private fun unregisterPush() {
        // True is sent before the chain is built. Each failure path later sends false, while the
        // success path leaves the state as it is and restarts instead.
        listener?.onStateChanged(true)

        // The chain unregisters the device, clears all addresses, resets the token flag, and then
        // hands the Boolean to the success or failure handler on the scheduler chosen by u. The
        // chain is added to disposables, so onDetach can cancel a logout that is still running.
        disposables.add(unregisterPushObservable()
                .flatMap { _ ->
                    savedAddressesProvider.clearAllAddresses() as Single<Boolean>
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { pushProvider.resetPushTokenProcessed() }
                .subscribe(this::onUnregisterPushSuccess, this::onUnregisterPushFailure)
        )
    }

    // Wipes the locally stored account state once logging out has succeeded
    private fun onUnregisterPushSuccess(result: Boolean?) {
        // Only a non-null true counts as success. For example, clearAllAddresses emitting false
        // takes the else branch and wipes nothing.
        if (result != null && result) {
            applicationProvider.clearUserPin()
            applicationProvider.clearWord()
            applicationProvider.clearSessionLocksAgain()

            pushProvider.cancelAllNotifications()

            authProvider.clearPhoneNumber()
            authProvider.clearToken()
            authProvider.clearUserName()

            analyticsProvider.clearSession()

            clientProvider.clearClients()

            applicationProvider.clearAppId()
            deleteProfileImage()

            paymentProvider.clearPaymentCache()
            paymentProvider.clearCardCaches()

            // Cash becomes the payment option only when getPaymentOptions returns non-null; a null
            // result skips this step.
            paymentProvider.getPaymentOptions()?.setUseCash()

            // Runs last, after all local data has been cleared.
            resetAndRestart()
        } else {
            // The failure message goes out through onMenuItemSelected with a string resource id,
            // and then the state is set back to false.
            listener?.let { l ->
                l.onMenuItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
                l.onStateChanged(false)
            }
        }
    }

    /**
     * Reached when unregistering or clearing addresses errors. It logs the error and gives the
     * same user feedback as a false result.
     */
    private fun onUnregisterPushFailure(throwable: Throwable?) {
        loggingProvider.logException(throwable)

        listener?.let { l ->
            l.onMenuItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
            l.onStateChanged(false)
        }
    }

    private fun fetchClientInfo() {
        // Without a token nothing happens and the loading indicators stay as they were.
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setLoading(true)

            disposables.add((clientProvider.fetchClientInfos() as Single<List<ClientInfo>>)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUserDataLoadSuccess, this::onUserDataLoadFailure))
        }
    }

    private fun onUserDataLoadSuccess(clients: List<ClientInfo>?) {
        view.setCommonLoadProgress(false)
        view.setLoading(false)

        // A null or empty list turns off loading but leaves the header and rows untouched.
        if (clients != null && !clients.isEmpty()) {
            refreshViews()
            showProfileImage()
            updateOrdersRow()
            updateBonusRow()
            updateInvitesRow()
            updateFriendsBonusRow()
        }
    }

    /**
     * Turns both loading indicators off first, so the screen never stays stuck on loading after an
     * error.
     */
    private fun onUserDataLoadFailure(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoading(false)

        loggingProvider.logException(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    private fun resetAndRestart() {
        // markFinished is called at once, but onSave waits 750 ms on the main looper; if the
        // listener is null at that moment, nothing runs.
        garlaVexProvider.markFinished()

        Handler(Looper.getMainLooper()).postDelayed({
            listener?.let { l ->
                l.onSave()
            }
        }, 750)
    }

    private fun refreshViews() {
        // The first two flags come from scanning every client's history and bonus settings; the
        // two actions are created fresh each time.
        view.setButtonsEnabled(hasBonusHistory(), canShowReferralLink(), createBalanceClickAction(), createOpenLinkAction())
    }

    /*
        -----------------------------------------------------------------------------------------------------------
        #Actions
        -----------------------------------------------------------------------------------------------------------
    */
    private fun createRefreshCallback(): BaseActivity.VoidCallback {
        // Handed to AuthActivity so that, when it calls back, the header and all four rows are
        // rebuilt in the same order onUserDataLoadSuccess uses.
        return BaseActivity.VoidCallback {
            refreshViews()
            showProfileImage()
            updateOrdersRow()
            updateBonusRow()
            updateInvitesRow()
            updateFriendsBonusRow()
        }
    }

    private fun createTopBarListener(): TopBarView.TopBarActionListener {
        return TopBarView.TopBarActionListener {
            // Top-bar taps reach listener.onCancel only while a token exists.
            if (authProvider.hasToken()) {
                listener?.onCancel()
            }
        }
    }

    private fun createAuthClickAction(): () -> Unit {
        return {
            // Opens authorization as a non-start flow that returns to this screen, carrying the
            // refresh callback.
            AuthActivity.startInternal(
                context,
                isStartMode = false,
                backToUserInfo = true,
                callback = createRefreshCallback()
            )
        }
    }

    private fun createBalanceClickAction(): () -> Unit {
        return {
            // Opens the balance detail screen with no mode or client id.
            BalanceDetailActivity.launch(context)
        }
    }

    private fun createOrdersClickAction(): () -> Unit {
        return {
            // The history screen is started before listener.onBack is called.
            OrdersHistoryActivity.start(context)
            listener?.onBack()
        }
    }

    private fun createBonusDetailClickAction(): () -> Unit {
        return {
            val clientInfo = clientProvider.currentClient
            // With no current client, or one that has no bonus account history, the tap does
            // nothing; otherwise mode 2 opens with the current client id.
            if (clientInfo != null && clientInfo.isUseBonusAccountHistory) {
                BalanceDetailActivity.launch(context, 2, getClientId())
            }
        }
    }

    /**
     * Has the same condition and target as the bonus-detail action.
     */
    private fun createFriendsBonusClickAction(): () -> Unit {
        return {
            val clientInfo = clientProvider.currentClient
            if (clientInfo != null && clientInfo.isUseBonusAccountHistory) {
                BalanceDetailActivity.launch(context, 2, getClientId())
            }
        }
    }

    private fun createInvitesClickAction(): () -> Unit {
        return {
            // With referral codes allowed by both the client and the promotions, it logs analytics
            // and opens SharingActivity in MENU mode. Otherwise it gives the listener a chooser
            // intent with plain referral text.
            if (canUseReferralCodes()) {
                analyticsProvider.logPaymentStarted()
                SharingActivity.start(context, SharingActivity.StartMode.MENU, null)

                logInviteFriendsWithReferral()
            } else {
                listener?.onIntentResult(buildShareIntent(buildReferralText()))

                logInviteFriendsWithoutReferral()
            }
        }
    }

    /*
        -----------------------------------------------------------------------------------------------------------
        #Views
        -----------------------------------------------------------------------------------------------------------
    */
    private fun updateOrdersRow() {
        // Sets the orders row: visibility, title in lowercase with Locale.ROOT, accent-tinted
        // icon, trip count and click action. The icon is asserted non-null, so a null drawable
        // throws.
        view.showDriverMenu(isOrdersVisible(), context.getString(R.string.orders_list_orders_title).lowercase(Locale.ROOT), BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_trips)!!, getTripsCountText(), createOrdersClickAction())
    }

    private fun updateBonusRow() {
        // Sets the bonus row: it is visible when the current client uses bonus, and its value is
        // "0" or the formatted bonus.
        view.showCarMenu(hasBonus(), context.getString(R.string.select_payment_options_bonus).lowercase(
            Locale.ROOT), BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_bonus)!!, getBonusText(), createBonusDetailClickAction())
    }

    private fun updateFriendsBonusRow() {
        // The amount is formatted with the payment currency format, and a missing client gives
        // 0.0.
        view.showOrderMenu(isFriendsBonusVisible(), context.getString(R.string.profile_friends_bonus_title).lowercase(Locale.ROOT), BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_bonus_friends)!!, formatCurrency(getReferrerBonusTotal()), createFriendsBonusClickAction())
    }

    private fun updateInvitesRow() {
        // Sets the invites row, shown only when canInviteFriends is true, with the invited-client
        // count as its value.
        view.showAvatarMenu(canInviteFriends(), context.getString(R.string.profile_invites_title).lowercase(
            Locale.ROOT), BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_users_invited)!!, getInvitedCountText(), createInvitesClickAction())
    }

    private fun showProfileImage() {
        val dimension = context.resources.getDimension(R.dimen.profile_image_size).toInt()

        // The same filesDir path that deleteProfileImage removes on logout.
        val path = File(context.filesDir, "profile.jpg")

        val photoExists = path.exists()

        if (photoExists) {

            // Both caches are skipped, so a rewritten profile.jpg is always read from disk; the
            // result is scaled to a square of profile_image_size and center-cropped.
            Glide.with(context)
                .asBitmap()
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(dimension, dimension)
                .centerCrop()
                .into(object : CustomTarget<Bitmap>() {
                    // Nothing to release, because the bitmap is passed straight to the view and
                    // not kept here.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // Exceptions while updating the header are logged and not rethrown into Glide.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            updateProfileHeader(resource)
                        } catch (e: Exception) {
                            loggingProvider.logException(e)
                        }
                    }
                })
        } else {
            // Without a photo file, the header is still filled in, with a null image.
            updateProfileHeader(null)
        }
    }

    private fun updateProfileHeader(avatarImage: Bitmap?) {
        // With no current client the header is not updated at all.
        clientProvider.currentClient?.let { info ->
            val rating = 0.0.coerceAtLeast(info.rating)
            val ratingPattern = StringUtils.getTwoDecimalPattern(rating)
            val ratingCurrent = LanguageManager.getInstance().currentLocale
            // Ratings of 0.01 or less give an empty phrase. Above that, the value is formatted
            // with the current app locale using the pattern StringUtils returns, so 0.0 shows no
            // rating while 4.5 is formatted.
            val phrase = if (rating > MIN_ZERO_RATE) String.format(ratingCurrent, ratingPattern!!, rating) else ""

            // A custom title, when present, is used as the name. Otherwise a fixed string is
            // shown, and the non-null assertion requires userName to be set whenever
            // hasUserName is true.
            val clientName = if (authProvider.hasUserName()) authProvider.userName else context.getString(
                R.string.activity_auth_title_after)
            view.showPhoto(avatarImage, clientName!!, phrase, createAuthClickAction())
        }
    }

    /*
        -----------------------------------------------------------------------------------------------------------
        #Referral
        -----------------------------------------------------------------------------------------------------------
    */
    private fun canInviteFriends(): Boolean {
        // Requires the current client to allow referral codes and to use bonus.
        val clientInfo = clientProvider.currentClient
        return if (clientInfo == null) {
            false
        } else clientInfo.isCanUseReferralCodes && hasBonus()
    }

    /**
     * Both the client flag and the promotion repository's isReferralAllowed must be true; a
     * missing client gives false.
     */
    private fun canUseReferralCodes(): Boolean {
        val clientInfo = clientProvider.currentClient
        if (clientInfo == null) {
            return false
        }

        val canUseReferrals = clientInfo.isCanUseReferralCodes
        val referralInPromos = promotionProvider.isReferralAllowed

        return canUseReferrals && referralInPromos
    }

    private fun canShowReferralLink(): Boolean {
        val canUseBonus = hasBonusClient()
        val linkInPromos = promotionProvider.termsLink

        return canUseBonus && !linkInPromos.isNullOrEmpty() && (linkInPromos.startsWith("http://") || linkInPromos.startsWith(
            "https://"))
    }

    /**
     * The count is returned as text, and "0" stands in when there is no current client.
     */
    private fun getInvitedCountText(): String {
        val clientInfo = clientProvider.currentClient
        if (clientInfo == null) {
            return "0"
        }

        return clientInfo.invitedClientsCount.toString()
    }

    /**
     * canInviteFriends already needs hasBonus, so this works out to hasBonus alone.
     */
    private fun isOrdersVisible(): Boolean {
        return hasBonus() || canInviteFriends()
    }

    /**
     * For the same reason, this works out to canInviteFriends alone.
     */
    private fun isFriendsBonusVisible(): Boolean {
        return hasBonus() && canInviteFriends()
    }

    private fun getReferrerBonusTotal(): Double {
        val clientInfo = clientProvider.currentClient
        if (clientInfo == null) {
            return 0.0
        }

        return clientInfo.referrerBonusTotalSum
    }

    private fun getTripsCountText(): String {
        val clientInfo = clientProvider.currentClient
        if (clientInfo == null) {
            return "0"
        }

        return clientInfo.tripsCount.toString()
    }

    /**
     * A client with bonus turned off shows "0", like a missing client, rather than a formatted
     * amount.
     */
    private fun getBonusText(): String {
        val clientInfo = clientProvider.currentClient

        if (clientInfo == null) {
            return "0"
        }

        if (!clientInfo.useBonus()) {
            return "0"
        }

        return formatCurrency(clientInfo.bonusValue)
    }

    private fun buildReferralText(): String {
        // Fills the referral template with the app name and the promotion app link, using the
        // default locale.
        return String.format(
            context.getString(R.string.ref_from_menu_item_text),
            context.getString(R.string.app_name),
            promotionProvider.appLink
        )
    }

    private fun buildShareIntent(text: String): Intent {
        // Plain-text ACTION_SEND wrapped in a chooser with a localized title; the caller delivers
        // it through the listener.
        val sendIntent = Intent()
            .setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, text)
            .setType("text/plain")

        return Intent.createChooser(sendIntent,
            context.getString(R.string.activity_referral_sharing_text_title))
    }

    private fun getClientId(): Int {
        val clientInfo = clientProvider.currentClient
        // -1 is returned when there is no current client.
        return if (clientInfo == null) {
            -1
        } else clientInfo.id
    }

    private fun hasBonusClient(): Boolean {
        // Returns false when there is no current client, even if the snapshot holds clients.
        // Otherwise it checks every entry, skips nulls, and stops at the first client that uses
        // bonus.
        if (clientProvider.currentClient == null) {
            return false
        }

        for (info in clientProvider.clientsSnapshot) {
            info?.let { client ->
                if (client.useBonus()) {
                    return true
                }
            }
        }

        return false
    }

    private fun hasBonus(): Boolean {
        // Looks only at the current client, unlike hasBonusClient, which scans all clients.
        val clientInfo = clientProvider.currentClient
        if (clientInfo == null) {
            return false
        }

        return clientInfo.useBonus()
    }

    private fun hasBonusHistory(): Boolean {
        // True as soon as any non-null client has bonus or cashless account history, and only if a
        // current client exists.
        if (clientProvider.currentClient == null) {
            return false
        }

        for (info in clientProvider.clientsSnapshot) {
            info?.let { client ->
                if (client.isUseBonusAccountHistory || client.isUseCashlessAccountHistory) {
                    return true
                }
            }
        }

        return false
    }

    private fun createOpenLinkAction(): () -> Unit {
        return {
            // A null terms link becomes empty, and an empty link makes the tap do nothing.
            val link: String = promotionProvider.termsLink ?: ""

            if (link.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = parseUri(link)

                if (uri != null) {
                    intent.data = uri

                    // Analytics is logged only when startActivity returns; if it throws, for
                    // example because no app handles the URI, the user sees the failure message
                    // instead.
                    try {
                        context.startActivity(intent)
                        logBonusDetailOpen()
                    } catch (e: Exception) {
                        listener?.let { l ->
                            l.onMenuItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
                        }
                    }
                }
            }
        }
    }

    private fun parseUri(url: String): Uri? {
        // A ParseException is logged and null is returned, so the caller skips opening the link.
        try {
            return Uri.parse(url)
        } catch (e: ParseException) {
            loggingProvider.logException(e)
        }

        return null
    }

    private fun formatCurrency(value: Double): String {
        // Asserts the currency format is non-null, so a missing format throws NullPointerException
        // here.
        return String.format(paymentProvider.currencyFormat!!, value)
    }

    private fun logInviteFriendsWithReferral() {
        // Uses the AnalyticsTracker singleton rather than the injected analyticsProvider, and
        // sends an empty bundle.
        AnalyticsTracker.getInstance()
            .logEventWithBundle("on_invite_friends_with_referral", Bundle())
    }

    private fun logInviteFriendsWithoutReferral() {
        AnalyticsTracker.getInstance()
            .logEventWithBundle("on_invite_friends_without_referral", Bundle())
    }

    private fun logBonusDetailOpen() {
        AnalyticsTracker.getInstance()
            .logEventWithBundle("on_bonus_detail_open", Bundle())
    }

    private fun deleteProfileImage() {
        // Removes the same profile.jpg that showProfileImage reads. A missing file is skipped, and
        // the delete result is ignored.
        val path = File(context.filesDir, "profile.jpg")

        if (path.exists()) {
            path.delete()
        }
    }

    /**
     * Must be called before onAttach and setupTopBar, which both use this view.
     */
    override fun setView(view: TopBarListener) {
        this.view = view
    }

    companion object {
        /**
         * Threshold for showing a rating: the rating must be greater than this value.
         */
        private const val MIN_ZERO_RATE = 0.01f
    }
}
