/*
 * Supplies the about screen's content and actions to an AboutView. Providers are injected from the
 * application injector during construction, but attachView must come before showContent because
 * view is lateinit. showContent hands the view action lambdas, each followed by a flag for whether
 * to offer it, plus version text, an optional limited-mode note, name, icon and the update
 * handler. Actions that produce a message pass a string resource id to the listener set by
 * setListener, while the update check answers through view snackbars.
 */
package com.zenrenix.taxophone.ui.about

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsTracker
import app.cache.CacheManager
import com.bumptech.glide.Glide
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import app.company.TaxiCompanyRepository
import api.ApiClient
import app.log.AppLogger
import app.map.MapSettings
import app.session2.NetworkStatusHandler
import app.util3.EmailSender
import app.garlavex.GarlaVexManager
import app.about.AboutView
import com.zenrenix.taxophone.ui.about.AboutView as AboutPresenter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.taxophone.ui.guides.GuidesActivity
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity
import javax.inject.Inject

class AboutPresenterImpl(
    private val context: Context
) : AboutPresenter {

    @Inject
    lateinit var garlaVexProvider: GarlaVexManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var guidesProvider: CacheManager

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var connectivityProvider: NetworkStatusHandler

    private lateinit var view: AboutView

    private var listener: AboutPresenter.AboutListener? = null

    private val appUpdateManager = AppUpdateManagerFactory.create(context)

    /**
     * Matches the leading run of digits and dots, so "3.14.2-beta" yields "3.14.2"; a name
     * starting with anything else, such as "beta", does not match.
     */
    private val versionRegex by lazy {
        Regex(pattern = "^[\\d.]+")
    }

    init {
        injectDependencies()
    }

    override fun attachView(view: AboutView) {
        this.view = view
    }

    override fun onStop() {}

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    private fun loadAppIcon(): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
    }

    private fun buildVersionText(): String {
        val info =
            context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = info.versionName
        // takeUnless yields null on API 28 and above, so the Int versionCode is read only on older
        // systems and longVersionCode otherwise.
        val versionCode: Number =
            info.takeUnless { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }?.versionCode ?: info.longVersionCode
        // Throws if versionName is null; with no match the whole version line is an empty string.
        val matchResult = versionRegex.find(versionName!!)
        return if (matchResult != null) {
            val fmt = context.getText(R.string.about_view_version_fmt).toString()
            String.format(fmt, matchResult.value, versionCode)
        } else ""
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        // The cast requires the presenter to have been built with an activity context; a
        // SendIntentException is only logged, and the user sees no message.
        try {
            // 1 is the immediate update type
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,  /*type*/
                1,  /*context*/
                context as AppCompatActivity, UPDATE_APP_REQUEST_CODE
            )
        } catch (e: IntentSender.SendIntentException) {
            loggingProvider.logException(e)
        }
    }

    /**
     * A getter, so each read builds a fresh lambda and nothing runs until it is invoked; the
     * analytics event is logged at once, before either async listener fires.
     */
    private val createUpdateCheckAction: () -> Unit
        get() = {
            val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                // 2 means an update is available
                val isUpdateAvailable =
                    appUpdateInfo.updateAvailability() == 2
                val isImmediateUpdateAllowed =
                    appUpdateInfo.isUpdateTypeAllowed(1)
                if (isUpdateAvailable && isImmediateUpdateAllowed) {
                    startUpdateFlow(appUpdateInfo)
                } else {
                    view.showSnackbar(
                        context.getString(R.string.about_no_update_text),
                        context.getString(R.string.app_error_dialog_btn),
                        null
                    )
                }
            }
            appUpdateInfoTask.addOnFailureListener { exception ->
                view.showSnackbar(
                    context.getString(R.string.about_no_update_text),
                    context.getString(R.string.app_error_dialog_btn),
                    null
                )
            }
            analyticsProvider.logEventWithBundle("on_check_app_update", Bundle())
        }

    private val hasGuides: Boolean
        get() = guidesProvider.hasGuideScreens()

    /**
     * True only for a non-null, non-empty aboutApp.
     */
    private val hasCompanyName: Boolean
        get() = taxiCompanyProvider.aboutApp != null && taxiCompanyProvider.aboutApp?.isEmpty() == false

    private val hasCompanyMail: Boolean
        get() {
            // Without a selected VtmInfo there is no company to look up, so mail counts as
            // unavailable.
            val vtm: VtmInfo = garlaVexProvider.findSelectedVtm() ?: return false
            return taxiCompanyProvider.getCompanyEmail(vtm) != null && taxiCompanyProvider.getCompanyEmail(
                vtm
            ).isNotEmpty()
        }

    private val isYandexMaps: Boolean
        get() = MapSettings.MapProvider.YANDEX == MapSettings.getInstance().mapProvider

    private val createGuidesAction: () -> Unit
        get() = {
            analyticsProvider.logLaunchEvent()
            GuidesActivity.open(
                context,
                autoMode = false,
                backExit = true
            )
        }

    /**
     * Does nothing when context is not an AppCompatActivity.
     */
    private val createPrivacyPolicyAction: () -> Unit
        get() = {
            val activity = context
            if (activity is AppCompatActivity) {
                PrivacyPolicyActivity.openPolicy(activity, 0)
            }
        }

    /**
     * The email is looked up again when the action runs, not taken from hasCompanyMail; the
     * analytics event is logged even when no email is sent.
     */
    private val createPersonalDataAction: () -> Unit
        get() = {
            val vtm = garlaVexProvider.findSelectedVtm()
            if (vtm != null) {
                val companyEmail = taxiCompanyProvider.getCompanyEmail(vtm)
                if (companyEmail != null && companyEmail.isNotEmpty()) {
                    EmailSender.INSTANCE.sendEmail(
                        context,
                        companyEmail
                    ) {
                            // The sender's callback value is cast to Int and forwarded as a string
                            // resource id for the activity's snackbar.
                            listener?.onItemSelected(it as Int)
                        }
                }
            }
            analyticsProvider.logEventWithBundle("on_personal_data_request", Bundle())
        }

    private val createTermsAction: () -> Unit
        get() = {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/legal/maps_termsofuse/"))
                val pm = context.packageManager
                // If no installed app can open the link, nothing happens and no message is shown.
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                // A failure to start the viewer is logged and the listener shows a fixed string
                // resource.
                loggingProvider.logException(e)
                listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }

    override fun showContent() {
        // Flags follow their actions: company name, company mail, guides and whether the map
        // provider is YANDEX; they are read once here, so later changes show only after
        // showContent runs again.
        view.showOptions(
            createPrivacyPolicyAction, hasCompanyName, createPersonalDataAction,
            hasCompanyMail, createGuidesAction, hasGuides, createTermsAction, isYandexMaps
        )
        view.setTaxophoneVersion(buildVersionText())
        // The note is set only when both the ApiClient setting and connectivityProvider are
        // enabled; otherwise null is passed.
        view.setLimitedMode(
            if (ApiClient.getInstance().isSettingEnabled() && connectivityProvider.isEnabled)
                context.getString(R.string.about_view_limit_mode_msg) else null
        )
        view.setAppName(context.getString(R.string.app_name))
        view.setIcon(loadAppIcon())
        view.setUpdateHandler(createUpdateCheckAction)
    }

    override fun logAboutOpen() {
        analyticsProvider.logEventWithBundle("on_about_open", Bundle())
    }

    override fun setListener(listener: AboutPresenter.AboutListener) {
        this.listener = listener
    }

    override fun releaseImages() {
        // Glide's memory cache is app-wide, so this clears more than this screen's images.
        Glide.get(context).clearMemory()
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    companion object {
        /**
         * Passed with the immediate update flow so its result can be matched to this request.
         */
        private const val UPDATE_APP_REQUEST_CODE = 895
    }

}
