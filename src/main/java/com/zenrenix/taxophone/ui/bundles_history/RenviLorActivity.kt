/*
 * Hosts the bundles history screen around an injected view and presenter: onCreate injects and
 * binds them, back presses and the view callback switch presenter screens or close the activity,
 * and configuration changes re-apply night mode from the stored dark-mode setting before
 * recreating.
 */
package com.zenrenix.taxophone.ui.bundles_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.analytics2.AnalyticsScreens
import app.renvilor.ui.RenviLorScreen
import app.renvilor.ui.RenviLorView
import di.PaymentOptionsView
import app.injection.RenviLorFactory
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import base.BaseActivity2

class RenviLorActivity : BaseActivity2(), com.zenrenix.taxophone.ui.bundles_history.RenviLorView.RenviLorCallback {

    lateinit var container: ViewGroup
    lateinit var view: RenviLorView
    lateinit var presenter: RenviLorPresenter

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored rather than starting anything.
            if (context != null) {
                val intent = Intent(context, RenviLorActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    private fun initContainer() {
        container = findViewById(R.id.content_container)
    }

    private fun openBundlesScreen() {
        presenter.getAnalytics().logCurrentScreen(this, AnalyticsScreens.BUNDLES_HISTORY, RenviLorActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        PaymentOptionsView.builder()
                .renviLorFactory(RenviLorFactory(this))
                .build()
                .inject(this)
    }

    /**
     * The view callback is handled exactly like a hardware back press.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Without navigation history the presenter decides; otherwise leaving bundle detail
        // returns to the list in place, and any other screen closes the activity.
        if (!presenter.hasNavigationHistory()) {
            presenter.handleBack()
        } else {
            if (presenter.getScreen() == RenviLorScreen.BUNDLE_DETAIL) {
                presenter.setScreen(RenviLorScreen.BUNDLES_LIST)
                presenter.showCurrentScreen()
            } else {
                super.onBackPressed()
                finish()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        when {
            // SYSTEM follows the new night flag directly; WHITE only reacts when the system turns
            // day, DARK only when it turns night, each recording the sync result first. For
            // example, DARK with UI_MODE_NIGHT_YES calls setSyncResult(true) and then
            // MODE_NIGHT_YES.
            SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM -> {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            SessionDataLoader.getInstance().darkMode !== DarkMode.DARK -> {
                if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
                    if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                        SessionDataLoader.getInstance().setSyncResult(false)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            else -> {
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                    SessionDataLoader.getInstance().setSyncResult(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }

        // Every call ends here: cached marker bitmaps are dropped and the activity is recreated so
        // resources reload for the new configuration.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)
        initContainer()
        // Injection must come before the next lines, since view and presenter are lateinit and
        // reading them earlier throws UninitializedPropertyAccessException.
        injectDependencies()
        replaceViewById(container.id, view as View)
        presenter.setCallback(this)
        presenter.bindView(view)
        // The callback and view are bound before start and loadBundles so results have somewhere
        // to go.
        presenter.start()
        presenter.loadBundles()
    }

    override fun onDestroy() {
        // The presenter is released and image memory freed before its disposables are cleared and
        // the base class tears down.
        presenter.release()
        com.bumptech.glide.Glide.get(this).clearMemory()
        presenter.getDisposables().clear()
        super.onDestroy()
    }

    override fun onPause() {
        // Unregistering here pairs with registration in onResume, so the receiver is only
        // registered while the activity is resumed.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        openBundlesScreen()
        registerConnectivityReceiver()
    }

}
