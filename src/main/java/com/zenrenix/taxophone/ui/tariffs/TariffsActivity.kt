/*
 * Hosts a screen that fills its content container with an injected top-bar view and lets an
 * injected presenter load text or HTML into it. onCreate finds the views, injects, sets up the top
 * bar and attaches the view to the container. Only then does it pass the view and listener to the
 * presenter, so both are in place when showTariffList runs. The presenter sends messages back
 * through onTariffSelected as string resource ids, which appear as snackbars. Each resume logs the
 * screen to analytics, and any configuration change reapplies the night mode and recreates the
 * activity.
 */
package com.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import app.di.TariffsInjectorFactory
import app.injection.TariffsFactory
import app.startup.SessionDataLoader
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.ui.tariffs.TopBarHandler
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import javax.inject.Inject

class TariffsActivity : BaseActivity2(), Callback, TariffsView.TariffsListener {

    @Inject
    lateinit var presenter: TariffsView
    @Inject
    lateinit var view: TopBarHandler
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    var screenRoot: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // initViews must run first, because setupTopBar needs topBarView and attachViewById needs
        // the container's id.
        initViews()
        inject()

        view.setupTopBar(topBarView, this)
        // The injected handler is cast to View, so the injected object must also be a View or this
        // throws ClassCastException.
        attachViewById(container.id, view as View)

        presenter.attachView(view)
        presenter.setListener(this)
        presenter.onInit()
        presenter.showTariffList()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToNext()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    /**
     * The argument is a string resource id, not text; it is shown as a snackbar in screenRoot.
     */
    override fun onTariffSelected(text: Int) {
        showSnackbarById(screenRoot, text, false)
    }

    fun inject() {
        TariffsInjectorFactory.builder()
            .tariffsFactory(TariffsFactory(this))
            .build()
            .inject(this)
    }

    /**
     * Callback from the top bar set up in onCreate; it goes through the normal back handling.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val uiMode = newConfig.uiMode
        // Applies the night mode that matches the chosen dark mode setting, then rebuilds the screen
        if (SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM) {
            when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.DARK) {
            // With DARK chosen, night mode is set only when the new configuration is already
            // night. Night-yes stores sync result true and sets MODE_NIGHT_YES. Night-no changes
            // nothing here, but the screen is still recreated below.
            if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
            if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // This runs after every branch, including those that set no night mode, so the cache is
        // cleared and the activity rebuilt on any configuration change, not only on theme changes.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    private fun navigateToNext() {
        presenter.getAnalytics()
            .logCurrentScreen(this, AnalyticsScreens.TARIFFS, TariffsActivity::class.java, Bundle())
    }

    companion object {

        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, TariffsActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
