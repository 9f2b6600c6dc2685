/*
 * Runs the authorization screen. Injection supplies an AuthScreen presenter and an AuthView2 view,
 * the view fills the shared layout's content container, and launch extras set the start mode and
 * whether leaving skips opening the main activity. The top-bar callback and the hardware back
 * press both check the view's display state. In the confirmation states they step back within the
 * flow; in other states they wait while the presenter is busy, and otherwise clear it and finish.
 * Finishing goes through finishFlow, which may launch MainActivity and fires a callback held in
 * the companion object. Activity results pass photos, documents and SMS codes to the presenter.
 */
package com.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics2.AnalyticsScreens
import app.di.AuthInjectorFactory
import app.injection.AuthFactory
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class AuthActivity : BaseActivity2(), Callback, AuthScreen.AuthScreenCallback {

    companion object {
        /**
         * This field is static, so it outlives any single activity instance. Each startInternal
         * call overwrites it, even with null, and finishFlow calls it at most once before clearing
         * it.
         */
        private var pendingCallback: BaseActivity.VoidCallback? = null

        /**
         * start and startWithMode never pass a callback or backToUserInfo. They therefore clear
         * any pending callback and leave finishFlow to open MainActivity.
         */
        @JvmStatic
        fun start(context: Context?) {
            startInternal(context)
        }

        @JvmStatic
        fun startWithMode(context: Context?, isStartMode: Boolean) {
            startInternal(context, isStartMode)
        }

        fun startInternal(
            context: Context?,
            isStartMode: Boolean = false,
            backToUserInfo: Boolean = false,
            callback: BaseActivity.VoidCallback? = null
        ) {
            pendingCallback = callback

            val intent = Intent(context, AuthActivity::class.java).apply {
                // These keys are read back by restoreState from the intent extras in onCreate.
                putExtra("start_mode", isStartMode)
                putExtra("backToUserInfo", backToUserInfo)
            }
            context?.startActivity(intent)
        }
    }

    lateinit var presenter: AuthScreen
    lateinit var view: AuthView2

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    /**
     * Unlike the other views this one is nullable, and showError passes it to showSnackbarById as
     * it is.
     */
    var screenRoot: ConstraintLayout? = null

    /**
     * False unless startInternal was called with true; when true, finishing does not launch
     * MainActivity.
     */
    private var backToUserInfo: Boolean = false

    /**
     * Reads the launch intent's extras, not saved state. With no extras, backToUserInfo stays
     * false and setStartMode is never called. It runs at the end of onCreate, after
     * presenter.start and initTopBar.
     */
    private fun restoreState(bundle: Bundle?) {
        bundle?.let {
            backToUserInfo = it.getBoolean("backToUserInfo")
            val modeStart = it.getBoolean("start_mode")
            presenter.setStartMode(modeStart)
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    private fun openAuthScreen() {
        presenter.getAnalytics().logCurrentScreen(
            this,
            AnalyticsScreens.AUTH,
            AuthActivity::class.java,
            Bundle()
        )
    }

    fun injectDependencies() {
        AuthInjectorFactory.builder()
            .authFactoryMain(AuthFactory(this))
            .build()
            .injectMembers(this)
    }

    /**
     * Example: launched via start, backToUserInfo is false, so MainActivity.launch runs and then
     * any pending callback fires. Launched with backToUserInfo true, only the callback fires.
     */
    private fun finishFlow() {
        if (!backToUserInfo) {
            MainActivity.launch(this)
        }

        pendingCallback?.call()
        pendingCallback = null
    }

    // AuthScreenCallback

    override fun showError(messageRes: Int) {
        showSnackbarById(screenRoot, messageRes, false)
    }

    override fun hideKeyboard() {
        hideKeyboard(container)
    }

    override fun onScreenReady() {
        // Registers this activity as the callback again, on top of the registration made in
        // onCreate.
        presenter.setCallback(this)
    }

    // END AuthScreenCallback

    // Callback

    override fun call() {
        // At INPUT_INFO, a top-bar back press discards unsaved changes without leaving, whereas a
        // hardware back press with changes is ignored. With no changes and not busy, it cancels
        // and clears, then goes through onBackPressed, which finishes the flow.
        val state = view.getDisplayState()

        when (state) {
            AuthView.DisplayState.INPUT_INFO -> {
                if (presenter.hasChanges) {
                    presenter.discardChanges()
                } else if (!presenter.isBusy) {
                    presenter.cancelPending()
                    presenter.clearState()
                    onBackPressed()
                }
            }
            AuthView.DisplayState.MAIL_CONFIRMED,
            AuthView.DisplayState.CHECK_MAIL,
            AuthView.DisplayState.CHECK_CODE -> {
                // The confirmation states never leave the screen: during the code stage the
                // presenter returns to input, otherwise the check is cancelled.
                if (presenter.isCodeStage) {
                    presenter.returnToInput()
                } else {
                    presenter.cancelCheck()
                }
            }
            else -> {
                // In other states a busy presenter blocks leaving. Otherwise onBackPressed checks
                // busy again and finishes.
                if (!presenter.isBusy) {
                    presenter.cancelPending()
                    onBackPressed()
                }
            }
        }
    }

    // END Callback

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK, and unknown request codes, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // picked image Uri
                845 -> {
                    data?.data?.let { presenter.setProfileImageUri(it) }
                }
                // bitmap returned in the "data" extra
                846 -> {
                    val photo = data?.extras?.get("data")
                    if (photo is Bitmap) {
                        presenter.setProfileBitmap(photo)
                    }
                }
                // document Uri, from data, action or the presenter's pending Uri
                847 -> {
                    // Example: a result with no data Uri but with an action string uses Uri.parse
                    // on that action. If both are absent, the presenter's stored Uri is used, and
                    // if all three are null nothing is shown.
                    val uri = data?.data
                        ?: data?.action?.let(Uri::parse)
                        ?: presenter.getPhotoUri()
                    uri?.let { presenter.showPhotoPreview(it) }
                }
                // SMS message with the confirmation code
                848 -> {
                    // This is the SMS Retriever message extra key from Google Play services; a
                    // missing or empty message is ignored.
                    data?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { presenter.onSmsCodeReceived(it) }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Only paths that reach the end of this method clear the presenter and call finishFlow
        // before the default back handling closes the screen.
        val state = view.getDisplayState()

        when (state) {
            AuthView.DisplayState.INPUT_INFO -> {
                // Example at INPUT_INFO: if hasChanges or isBusy is true, the press is ignored. If
                // both are false, exit-on-back is set and the flow falls through to finish.
                if (presenter.hasChanges || presenter.isBusy) {
                    return
                }

                presenter.setExitOnBack(true)
            }
            AuthView.DisplayState.MAIL_CONFIRMED,
            AuthView.DisplayState.CHECK_MAIL,
            AuthView.DisplayState.CHECK_CODE -> {
                if (presenter.isCodeStage) {
                    presenter.returnToInput()
                } else {
                    presenter.cancelCheck()
                }
                // The confirmation states return early and never finish the activity.
                return
            }
            else -> {
                if (presenter.isBusy) {
                    return
                }
            }
        }

        // Cancel, clear and finishFlow run before super.onBackPressed, so MainActivity is launched
        // and the pending callback fires before this activity finishes.
        presenter.cancelPending()
        presenter.clearState()
        finishFlow()
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Same dark-mode rules: SYSTEM follows the night bits of newConfig, and with DARK only
        // night bits YES set syncResult to true and force night mode.
        val darkMode = SessionDataLoader.getInstance().darkMode

        if (darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().syncResult = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        MarkerIconFactory.clearBitmapCache()

        super.onConfigurationChanged(newConfig)
        // recreate runs onDestroy, which resets exit-on-back and destroys the presenter; onCreate
        // then injects a new one and reapplies the intent extras.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before bindViews, and injection must come before the view is cast
        // and placed.
        setContentView(R.layout.activity_tariffs)
        bindViews()
        injectDependencies()

        replaceViewById(container.id, view as View)

        // The presenter gets its view and callback before start, and the top bar is set up after
        // start.
        presenter.setView(view)
        presenter.setCallback(this)
        presenter.start()
        presenter.initTopBar(topBarView, this)

        restoreState(intent.extras)
    }

    override fun onDestroy() {
        // Exit-on-back is reset before the presenter is destroyed.
        presenter.setExitOnBack(false)
        presenter.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // pause here pairs with resume in onResume; startLoading and the analytics log also run on
        // every resume.
        presenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        presenter.resume()
        presenter.startLoading()

        openAuthScreen()
    }
}
