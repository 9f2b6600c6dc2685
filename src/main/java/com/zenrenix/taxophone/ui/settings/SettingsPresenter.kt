/*
 * Builds and drives the settings screen: it reads city, language, PIN, push, location-permission
 * and client-profile state from injected providers and pushes it into a SettingsItemsView, giving
 * each item a lambda that runs when the user acts on it. setView must be called before
 * showLoading, recreateScreen or any action lambda, because view is lateinit and every builder
 * writes to it. Profile switches (SMS, callbacks, mail informing) go through saveClientInfo, which
 * updates the profile, refetches client info on an IO thread and re-enables the item on the main
 * thread whether the save succeeds or fails. Every save subscription is held in one
 * CompositeDisposable that onDestroy disposes. Failures reach the user only through the optional
 * listener.
 */
package com.zenrenix.taxophone.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity
import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity
import com.zenrenix.taxophone.view.activities.SelectCityActivity
import app.garlavex.GarlaVexManager
import app.startup.SessionDataLoader
import app.language.LanguageManager
import auth.AuthProvider
import app.company.TaxiCompanyRepository
import app.client.ClientInfoRepository
import push.PushMessageHandler
import analytics.AnalyticsTracker
import app.order.OrderController as OrderManager2
import app.order2.OrderConfig
import app.log.AppLogger
import app.util.Capitalizer
import app.util3.SystemUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import javax.inject.Inject

class SettingsPresenter(private val context: Context) : SettingsView {
    private lateinit var view: SettingsItemsView
    var listener: SettingsView.SettingsListener? = null
        private set
    /**
     * Set to true when the day/night sub-screen opens and back to false after recreateScreen
     * rebuilds the list; isNotificationsEnabled returns this flag.
     */
    private var darkModeChanged: Boolean = false

    @Inject
    lateinit var garlaVexProvider: GarlaVexManager

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var settingsProvider: TaxiCompanyRepository

    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var orderProvider: OrderManager2

    @Inject
    lateinit var applicationProvider: SessionDataLoader

    /**
     * Holds every profile-save subscription; after onDestroy disposes it, RxJava disposes anything
     * added later right away, so a late save never calls back into the view.
     */
    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun onStart() {

    }

    fun setDarkModeChanged(value: Boolean) {
        darkModeChanged = value
    }

    override fun setListener(settingsListener: SettingsView.SettingsListener) {
        listener = settingsListener
    }

    override fun onDestroy() {
        // The isDisposed guard makes repeated onDestroy calls do nothing.
        if (!disposables.isDisposed)
            disposables.dispose()
    }

    override fun setView(navigationItemView: SettingsItemsView) {
        this.view = navigationItemView
    }

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    /**
     * Populates every item in one pass; each setup call gets a fresh action lambda plus the state
     * that decides how the item is shown, for example setupSmsItem gets isSmsEnabled() and
     * OrderConfig.isCanDisableSms().
     */
    override fun showLoading() {
        with(view) {
            setupCityItem(createCitySelectAction(), isGarlaVexEnabled())
            setChangeCityTitle(R.string.settings_view_change_city_title)
            setChangeCitySubtitle(getCityTitle())
            // This item gets the language-picker action, and the current language name is set as
            // its subtitle two lines below.
            setupLogoutItem(createLanguageSelectAction())
            setChangeLanguageTitle(R.string.settings_view_change_language_title)
            setChangeLanguageSubtitle(buildLanguageName())
            setupPhoneItem(
                createChangeCodeAction(),
                isColorModeAvailable()
            )
            setChangeCodeResetTitle(R.string.settings_view_code_reset_title)
            setChangeCodeResetSubTitle(buildCodeResetSubtitle())
            setupNotifyItem(createAppSettingsListener(), hasLocationPermission())
            setupAutoSwitchItem(createPushListener(), isPushEnabled())
            // The mail item's state combines three checks: whether mail informing is on, whether
            // no PIN is stored, and whether the client has an email.
            setupDarkModeItem(
                createMailInfoListener(), isMailInformingEnabled(),
                isPinCodeNotSet(), hasClientEmail()
            )
            setupMailItem(createDayNightAction(), SystemUtils.isQOrHigher())
            setChangeDayNightSubtitle(applicationProvider.darkMode)
            setupSmsItem(
                createSmsNotifyListener(),
                isSmsEnabled(),
                OrderConfig.isCanDisableSms()
            )
            setupLanguageItem(
                createCallsNotifyListener(),
                isCallbackEnabled(),
                OrderConfig.isCanDisableCallback()
            )
        }


    }

    override fun hideLoading() {
        // Logs "on_settings_open" with an empty bundle on every call.
        analyticsProvider.logEventWithBundle(
            "on_settings_open",
            Bundle()
        )
    }

    override fun getUserSettings(): GarlaVexManager {
        return garlaVexProvider
    }

    /**
     * Rebuilds the list after the day/night sub-screen: items are refreshed, the title is reset,
     * data reapplied and the day/night item set up again with the stored mode, then the flag is
     * cleared so isNotificationsEnabled reports false.
     */
    override fun recreateScreen() {
        with(view) {
            refreshItems()
            setTitle(R.string.nav_item_settings)
            applyData()
            setupMailItem(createDayNightAction(), SystemUtils.isQOrHigher())
            setChangeDayNightSubtitle(applicationProvider.darkMode)

        }
        setDarkModeChanged(false)
    }

    override fun isNotificationsEnabled(): Boolean {
        return darkModeChanged
    }

    override fun getLanguageProvider(): SessionDataLoader {
        return applicationProvider
    }

    override fun getCityProvider(): AppLogger {
        return loggingProvider
    }

    private fun notifyCitiesListOpened() {
        analyticsProvider.logEventWithBundle(
            "on_menu_cities_list",
            Bundle()
        )
    }

    private fun notifyLanguagesListOpened() {
        analyticsProvider.logEventWithBundle(
            "on_menu_languages_list",
            Bundle()
        )
    }

    /**
     * Sends null for the fifth updateClientProfile argument and for whichever of disableSMS and
     * disableCallback the caller leaves null. flatMap chains the refetch so the mail refresh sees
     * the updated client, and f runs in both the success and the error branch, so the caller's
     * switch is re-enabled either way.
     */
    private fun saveClientInfo(
        phoneText: String,
        email: String?,
        birthDay: String?,
        useEmailInforming: Boolean,
        disableSMS: Boolean?,
        disableCallback: Boolean?,
        f: () -> Unit
    ) {
        disposables.add(clientProvider.updateClientProfile(
            phoneText, email,
            birthDay, useEmailInforming, null, disableSMS, disableCallback
        ).flatMap {
            clientProvider.fetchClientInfos()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    refreshMailInfo()
                    // Only the mail item is rebuilt from the refetched client; the SMS and
                    // callback items are just re-enabled by f.
                    f()
                }, { throwable ->
                    handleMailUpdateError(throwable as Throwable)
                    f()
                })
        )
    }

    /**
     * True when the stored PIN is null or empty.
     */
    private fun isPinCodeNotSet() = applicationProvider.getUserPin().isNullOrEmpty()


    /**
     * The exception is logged and the error message shown only for a non-null throwable, but the
     * mail item is rebuilt in both cases, putting the switch back to the client's stored state.
     */
    private fun handleMailUpdateError(throwable: Throwable?) {
        throwable?.let {
            loggingProvider.logException(it)
            listener?.onColorModeSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
        with(view) {
            setupDarkModeItem(
                createMailInfoListener(),
                isMailInformingEnabled(),
                isPinCodeNotSet(),
                hasClientEmail()
            )
        }
    }

    private fun refreshMailInfo() {
        // With no client loaded nothing happens and the item stays as it was.
        clientProvider.currentClient?.let {
            view.setupDarkModeItem(
                createMailInfoListener(),
                isMailInformingEnabled(),
                isPinCodeNotSet(), hasClientEmail()
            )
        }
    }

    /**
     * False when there is no client or its email is null or empty.
     */
    private fun hasClientEmail(): Boolean = clientProvider.currentClient?.email?.isNotEmpty() == true

    /**
     * Prefers the found city's name and falls back to selectedCityName when no city is found or
     * its name is null or empty.
     */
    private fun getCityTitle(): String {

        val city = garlaVexProvider.findSelectedCity()

        return if (city == null || city.name.isNullOrEmpty()) {
            garlaVexProvider.selectedCityName
        } else {
            city.name ?: garlaVexProvider.selectedCityName
        }
    }

    private fun buildLanguageName(): String {
        // Capitalizes the first character with the default locale, so "english" becomes "English";
        // a null name yields an empty string.
        return getLocalizedLanguageName(localeProvider.currentLocale)
            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } ?: ""
    }

    /**
     * With no PIN stored the negative subtitle is shown; otherwise the capitalized text of the
     * other resource.
     */
    private fun buildCodeResetSubtitle(): String {
        return if (applicationProvider.userPin.isNullOrEmpty())
            context.getString(R.string.settings_view_code_reset_negative_subtitle)
        else Capitalizer.capitalize(context.getString(R.string.link_to_payment_option_promo_used_subtitle_no_value))
    }

    /************* ACTIONS **************/
    private fun createSmsNotifyListener(): (Boolean) -> Unit {
        // The switch is disabled until the save finishes. The server value is the inverse of the
        // switch: on means SMS is not disabled. Email informing keeps the current client
        // setting. phone is force-unwrapped, so a null phone throws here.
        return { state ->
            val phoneText = authProvider.phoneNumber
            val email = clientProvider.currentEmail
            view.setSMSNotifyItemState(false)
            saveClientInfo(
                phoneText!!,
                email,
                clientProvider.currentClient?.birthday,
                isMailInformingEnabled(),
                !state,
                null
            ) {
                view.setSMSNotifyItemState(true)
            }
        }
    }

    /**
     * Mirrors the SMS listener for callbacks: the switch turned on sends disableCallback = false,
     * the SMS flag stays null, and a null phone throws at the force-unwrap.
     */
    private fun createCallsNotifyListener(): (Boolean) -> Unit {
        return { state ->
            val phoneText = authProvider.phoneNumber
            val email = clientProvider.currentEmail
            view.setCallsNotifyItemState(false)
            saveClientInfo(
                phoneText!!,
                email,
                clientProvider.currentClient?.birthday,
                isMailInformingEnabled(),
                null,
                !state
            ) {
                view.setCallsNotifyItemState(true)
            }
        }
    }

    private fun createChangeCodeAction(): () -> Unit {
        return {
            // The callback after PinCodeActivity returns rebuilds the PIN item with a fresh action
            // and subtitle, so they reflect whether a PIN is now set.
            PinCodeActivity.launch(context) {
                view.setupPhoneItem(createChangeCodeAction(), isColorModeAvailable())
                view.setChangeCodeResetTitle(R.string.settings_view_code_reset_title)
                view.setChangeCodeResetSubTitle(buildCodeResetSubtitle())
            }
        }
    }

    /**
     * Turns the view into the day/night sub-screen: it shows the stored mode, retitles, installs
     * the mode listener and sets the flag, so isNotificationsEnabled returns true until
     * recreateScreen runs.
     */
    private fun createDayNightAction(): () -> Unit {
        return {
            view.setDarkMode(applicationProvider.darkMode)
            view.setTitle(R.string.day_night_sittings_title)
            view.setColorModeListener(createDarkModeListener())
            setDarkModeChanged(true)
        }
    }

    private fun createMailInfoListener(): (Boolean) -> Unit {
        return { state ->
            val phoneText = authProvider.phoneNumber
            val password = authProvider.accessToken
            val email = clientProvider.currentEmail
            // Saves only when phone, access token and email are all non-empty; phone and token are
            // force-unwrapped, so a null one throws instead of reaching the else branch. The
            // analytics event is logged right after subscribing, before the save finishes.
            if (phoneText!!.isNotEmpty() && password!!.isNotEmpty() && email?.isNotEmpty() == true) {
                view.setMailInfoItemState(false)
                saveClientInfo(
                    phoneText,
                    email,
                    clientProvider.currentClient?.birthday,
                    state,
                    null,
                    null
                ) {
                    view.setMailInfoItemState(true)
                }
                analyticsProvider.logEventWithBundle(
                    "on_mail_change",
                    Bundle()
                )
            } else
                listener?.onColorModeSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun createDarkModeListener(): (mode: DarkMode) -> Unit {
        return {
            // Marks the theme as changed before storing the mode; SettingsActivity reads the mark
            // back (isOfflineModeOn), clears it and applies the new night mode.
            applicationProvider.setOfflineMode(true)
            applicationProvider.darkMode = it
        }
    }

    /**
     * Logs the list-open event and logOrderCreated before starting the city picker.
     */
    private fun createCitySelectAction(): () -> Unit {
        return {
            notifyCitiesListOpened()
            analyticsProvider.logOrderCreated()
            SelectCityActivity.startForChange(context)

        }
    }

    /**
     * Logs the list-open event and logOrderCancelled before starting the language picker.
     */
    private fun createLanguageSelectAction(): () -> Unit {
        return {
            notifyLanguagesListOpened()
            analyticsProvider.logOrderCancelled()
            SelectLangActivity.start(context)
        }
    }

    /**
     * Ignores the switch value and opens the system details page for this app through a "package"
     * URI. The event log and setRestartNeeded run only if startActivity succeeds; any exception
     * skips both, is logged and is reported through the listener.
     */
    private fun createAppSettingsListener(): (Boolean) -> Unit {
        return {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri: Uri = Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                context.startActivity(intent)
                analyticsProvider.logEventWithBundle(
                    "on_nav_change",
                    Bundle()
                )
                garlaVexProvider.setRestartNeeded()
            } catch (exp: Exception) {
                loggingProvider.logException(exp)
                listener?.onColorModeSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }

    }

    /**
     * Passes the switch state straight to the push handler and logs "on_push_change"; the view is
     * not touched, so the switch keeps the user's position.
     */
    private fun createPushListener(): (Boolean) -> Unit {
        return {
            pushProvider.setNotificationsEnabled(it)
            analyticsProvider.logEventWithBundle(
                "on_push_change",
                Bundle()
            )
        }
    }

    /************* STATE CHECKERS **************/
    private fun getLocalizedLanguageName(locale: Locale?): String? {
        // Four language codes map to fixed native names; any other code uses displayLanguage,
        // which is given in the default locale's language, and a null locale gives null.
        return when (locale?.language) {
            "ab" -> "Аҧсуа бызшәа"
            "me" -> "Crnogorski"
            "tg" -> "тоҷикӣ"
            "tt" -> "Татарча"

            else -> locale?.displayLanguage
        }
    }

    /**
     * True only when a client is loaded and isDisableCallback is false; a null flag also gives
     * false.
     */
    private fun isCallbackEnabled(): Boolean {
        if (clientProvider.currentClient == null)
            return false
        return clientProvider.currentClient?.isDisableCallback?.not() == true
    }

    /**
     * Requires a loaded client, a non-empty email and the email-informing flag all at once.
     */
    private fun isMailInformingEnabled(): Boolean {
        val currentClient = clientProvider.currentClient
        return currentClient != null && !currentClient.email.isNullOrEmpty()
                && currentClient.isUseEmailInforming
    }

    private fun hasLocationPermission(): Boolean {
        val fineLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Both permissions must be granted; a grant of coarse location alone gives false.
        return fineLocationPermission && coarseLocationPermission
    }

    private fun isPushEnabled() = pushProvider.isPushNotificationsAvailable

    private fun isSmsEnabled(): Boolean {
        // Without a loaded client the SMS switch shows off; otherwise it is the inverse of
        // isDisableSMS.
        val currentClient = clientProvider.currentClient ?: return false
        return currentClient.isDisableSMS.not()
    }

    /**
     * The city item gets whatever hasMultipleCities() returns.
     */
    private fun isGarlaVexEnabled() = garlaVexProvider.hasMultipleCities()

    /**
     * True only when a code or biometric check is required and the auth provider holds a token.
     */
    private fun isColorModeAvailable() =
        applicationProvider.isCodeOrBiometricRequired && authProvider.hasToken()
}
