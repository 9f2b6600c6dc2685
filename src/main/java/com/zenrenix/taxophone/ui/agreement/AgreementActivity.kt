/*
 * Shows the agreement screen on the shared tariffs layout. Injection supplies a presenter and a
 * view; the view gets the top bar and is placed in the content container, then the presenter is
 * attached to it and asked to load the preview. A top-bar back press goes to the inherited back
 * handling, and each resume logs the screen to analytics. A configuration change reapplies the
 * stored dark mode, clears the marker bitmap cache and recreates the activity.
 */
package com.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.agreement.AgreementPresenter
import app.agreement.AgreementView
import app.analytics2.AnalyticsScreens
import app.di.AgreementInjectorFactory
import app.injection.AgreementModule
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class AgreementActivity : BaseActivity2(), Callback {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, AgreementActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Both fields are set by injectDependencies, and onCreate reads them only after that call.
     */
    lateinit var presenter: AgreementPresenter
    lateinit var view: AgreementView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var screenRoot: ViewGroup

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    private fun openAgreementScreen() {
        // Logged with an empty Bundle from onResume, so each return to the screen logs it again.
        presenter.analytics.logCurrentScreen(
            this,
            AnalyticsScreens.AGREEMENT,
            AgreementActivity::class.java,
            Bundle()
        )
    }

    fun injectDependencies() {
        AgreementInjectorFactory.builder()
            .agreementModule(AgreementModule(this))
            .build()
            .injectMembers(this)
    }

    override fun call() {
        // A top-bar back press uses the inherited back handling, which this class does not
        // override.
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Same dark-mode rules as the other screens. Example: with DarkMode.WHITE and new night
        // bits equal to UI_MODE_NIGHT_NO, syncResult becomes false and night mode is turned off.
        // With WHITE and night bits YES, nothing changes before recreate.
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
        // Recreating destroys this instance, which calls presenter.onViewDestroyed, and onCreate
        // then injects and attaches a new presenter.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()

        // The top bar is set up on the view, not the presenter, before the view is placed in the
        // container.
        view.initTopBar(topBarView, this)
        replaceViewById(container.id, view as View)

        presenter.attachView(view)
        // loadPreview runs only after the view is attached.
        presenter.loadPreview()
    }

    override fun onDestroy() {
        presenter.onViewDestroyed()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        openAgreementScreen()
    }
}
