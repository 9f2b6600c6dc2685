/*
 * Hosts the PIN code screen: the activity inflates its layout, injects a presenter and a content
 * view through PinCodeInjectorFactory, places the view in the content container, and hands the
 * presenter both the view and itself as navigator. Back presses, including the top bar callback,
 * go to the presenter instead of closing the screen directly. The navigator methods let the
 * presenter show a loading overlay, a snackbar, an app restart, or biometric setup dialogs that
 * lead to system settings. A static callback stored by launch runs once, when the screen finally
 * goes away.
 */
package com.zenrenix.taxophone.ui.pin_code

import addressmap.MarkerIconFactory
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.PinCodeInjectorFactory
import app.dialog2.MessageDialog
import app.injection.PinCodeModule
import javax.inject.Inject
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.pin.Navigator as PinCodeActivityView
import app.pin.PinCodeContract as PinCodeView
import app.pin.PinContract
import app.startup.SessionDataLoader
import app.util3.SystemUtils

class PinCodeActivity : BaseActivity2(), Callback, PinCodeActivityView {
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var flap: View
    lateinit var progress: ProgressBar
    @Inject
    lateinit var presenter: PinContract
    @Inject
    lateinit var view: PinCodeView

    /**
     * Top bar callback; it is routed through onBackPressed so both paths end in
     * presenter.onBackPressed.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * super.onBackPressed is never called here, so whether the screen closes is left to the
     * presenter.
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }



    /**
     * With DarkMode.SYSTEM the app follows the system night bit; with DARK or WHITE it reacts only
     * when the system switches into that same mode, and it also records that through
     * setSyncResult. Example: a uiMode of 0x21 masked with 0x30 gives 0x20, which is
     * UI_MODE_NIGHT_YES. An undefined night bit changes nothing, and every call still ends in
     * recreate().
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin_code)
        // Views must be bound and fields injected before view and presenter are used below,
        // because all of them are lateinit and would throw if read first.
        bindViews()
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The injected PinCodeView is cast to View here; an implementation that is not a View
        // fails with ClassCastException.
        attachViewById(container.id, view as View)
        presenter.setView(view)

        presenter.refreshUi()
        presenter.onStart()
        presenter.setNavigator(this)
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progress = findViewById(R.id.load_progress)
    }

    /**
     * The callback passed to launch runs once, when this screen is destroyed other than for a
     * recreate, and is then cleared so the static field no longer holds it.
     */
    override fun onDestroy() {
        presenter.onDestroy()
        // Keeping the field while isChangingConfigurations is true lets the recreated instance run
        // the callback later.
        if (!isChangingConfigurations) {
            finishCallback?.call()
            finishCallback = null
        }
        super.onDestroy()
    }

    /**
     * Only two results of canAuthenticate(BIOMETRIC_WEAK) open a dialog, no enrolled biometrics
     * and hardware unavailable; success and every other code show nothing. The positive button of
     * both dialogs ends in openBiometricSettings.
     */
    override fun focusCodeInput() {
        val biometricManager = BiometricManager.from(this)
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                // Нет зарегистрованых отпечатков
                MessageDialog.DialogBuilder(this)
                    .setTitle(R.string.fingerprint_enroll_error_title)
                    .setMessage(R.string.fingerprint_enroll_error_msg)
                    .setButton1(R.string.fingerprint_error_positive
                    ) { onFingerprintEnrollError(this) }
                    .setButton4(R.string.app_cancel, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag())
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                MessageDialog.DialogBuilder(this)
                    .setTitle(R.string.fingerprint_disabled_title)
                    .setMessage(R.string.fingerprint_disabled_msg)
                    .setButton1(R.string.fingerprint_error_positive
                    ) { onFingerprintDisabled(this) }
                    .setButton4(R.string.app_cancel, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag())
            }
        }
    }

    private fun onFingerprintEnrollError(context: Context) {
        openBiometricSettings()
    }

    private fun onFingerprintDisabled(context: Context) {
        openBiometricSettings()
    }

    /**
     * ACTION_BIOMETRIC_ENROLL exists only from API 30 (R), so older devices go straight to the
     * security settings screen.
     */
    private fun openBiometricSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startBiometricEnroll()
        } else {
            openSecuritySettings()
        }
    }

    private fun startBiometricEnroll() {
        // On API 30 and above the enroll screen is used only when
        // SystemUtils.hasMiuiAutostartSettings() is true; otherwise the security settings open as
        // on older devices, but with request code 128 instead of 129.
        val intent = if (SystemUtils.hasMiuiAutostartSettings()) {
            Intent(Settings.ACTION_BIOMETRIC_ENROLL)
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

        startActivityForResult(intent, 128)
    }

    private fun openSecuritySettings() {
        val settingsIntent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        startActivityForResult(settingsIntent, 129)
    }

    override fun showUnregistered() {
        restartApp()
    }

    override fun showErrorMessage(messageRes: Int) {
        showSnackbarById(container, messageRes, false)
    }

    fun close() {
        finish()
    }

    override fun setLoading(visible: Boolean) {
        // The overlay and the spinner always share one visibility; GONE also removes them from the
        // layout.
        val vis = if (visible) View.VISIBLE else View.GONE
        flap.visibility = vis
        progress.visibility = vis
    }

    fun injectDependencies() {
        PinCodeInjectorFactory.builder()
            .pinCodeModule(PinCodeModule(this))
            .build().injectMembers(this)
    }

    companion object {
        /**
         * This is static, so it outlives the activity instance and any recreate; each launch
         * overwrites the previous value.
         */
        private var finishCallback: BaseActivity.VoidCallback? = null

        /**
         * The callback is stored even when context is null; in that case no activity starts, and
         * the callback stays until a later PinCodeActivity is destroyed or another launch replaces
         * it.
         */
        fun launch(context: Context?, finishCallback: BaseActivity.VoidCallback?) {
            PinCodeActivity.finishCallback = finishCallback
            val intent = Intent(context, PinCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
