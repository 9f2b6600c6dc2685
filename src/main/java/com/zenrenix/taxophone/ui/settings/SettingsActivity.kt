/*
 * Hosts the settings screen: onCreate inflates the layout, finds the top bar and container,
 * injects the presenter and view through the component, attaches the view into the container and
 * wires the presenter to the view and to this activity as listener. Each resume shows loading,
 * starts the presenter and logs the screen to analytics, and each pause calls presenter.onDestroy.
 * The top-bar callback and back navigation branch on presenter flags: either rebuild the screen
 * (turning offline mode off and reapplying night mode when it is on) or leave. Night-mode choices
 * read the stored DarkMode and flags from the SessionDataLoader singleton.
 */
package com.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import di.AppComponent
import app.injection.SettingsModule
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action as RxAction
import app.rx.schedulers.IoScheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import app.startup.SessionDataLoader
import app.garlavex.GarlaVexManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class SettingsActivity : BaseActivity2(), Callback, SettingsView.SettingsListener {

    /**
     * Filled by inject in initDependencies; reading presenter or view before onCreate reaches that
     * call throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: SettingsView
    lateinit var view: SettingsItemsView

    private var subscription: Disposable? = null

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        // rootLayout is inherited, not declared here; it is the anchor that onColorModeSelected
        // shows its snackbar on.
        rootLayout = findViewById(R.id.screen_root)
    }

    fun initDependencies() {
        val appComponent = AppComponent.builder()
        val settingsModule = SettingsModule(this)
        // The module receives this activity, and inject then assigns the lateinit presenter and
        // view fields.
        appComponent.settingsModule(settingsModule).build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        // Order matters: the views must be found before setupTopBar uses topBarView, and injection
        // must finish before view and presenter are touched.
        initViews()
        initDependencies()

        // This activity goes in as the callback, which is how call() is reached from the top bar.
        view.setupTopBar(topBarView, this)
        attachViewById(container.id, view as View)
        subscribeToData()

        presenter.setView(view)
        presenter.setListener(this)
        presenter.hideLoading()
    }

    override fun onResume() {
        super.onResume()
        presenter.showLoading()
        presenter.onStart()
        openScreen()
    }

    override fun onPause() {
        presenter.onDestroy()
        super.onPause()
    }

    /**
     * Same branching as onBackPressed except that, with the flag off, it always finishes instead
     * of checking company choosing.
     */
    override fun call() {
        if (presenter.isNotificationsEnabled()) {
            presenter.recreateScreen()

            if (presenter.getLanguageProvider().isOfflineModeOn()) {
                presenter.getLanguageProvider().setOfflineMode(false)
                applyDarkMode()
            }

        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        if (presenter.isNotificationsEnabled()) {
            presenter.recreateScreen()

            if (presenter.getLanguageProvider().isOfflineModeOn()) {
                presenter.getLanguageProvider().setOfflineMode(false)
                applyDarkMode()
            }
        } else {
            // With the flag off but company choosing still required, the first back press marks it
            // finished and rebuilds the screen, so the user stays; only a later press leaves.
            if (presenter.getUserSettings().isCompanyChoosingRequired()) {
                presenter.getUserSettings().markFinished()
                presenter.recreateScreen()
            } else super.onBackPressed()
        }
    }

    private fun openScreen() {
        presenter.getAnalytics().logCurrentScreen(this, AnalyticsScreens.SETTINGS, SettingsActivity::class.java, Bundle())
    }

    private fun subscribeToData() {
        // Loads the group with false on the IO scheduler and observes on the main thread; on
        // completion the subscription is disposed and loading shown, and errors go to
        // logException.
        subscription = GarlaVexManager.getInstance().loadGroup(false)
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxAction { disposeSubscription() }) {
                presenter.getCityProvider().logException(it)
            }
    }

    private fun disposeSubscription() {
        subscription?.dispose()
        presenter.showLoading()
    }

    override fun onColorModeSelected(mode: Int) {
        showSnackbarById(rootLayout, mode, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            // Masking keeps only the night bits of uiMode, so in SYSTEM mode a dark system setting
            // maps to MODE_NIGHT_YES and a light one to MODE_NIGHT_NO; an undefined value matches
            // neither branch.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                }
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            // With a fixed DARK choice only a change to system night is acted on; it also sets
            // syncResult to true, and WHITE mirrors this with night off and false.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    SessionDataLoader.getInstance().syncResult = true
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                    )
                }
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    SessionDataLoader.getInstance().syncResult = false
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                }
            }
        }

        // Drops cached marker bitmaps before recreate rebuilds the activity under the new
        // configuration.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    fun applyDarkMode() {
        // isDarkModeOn is checked first, so it wins if both flags are true; with neither set,
        // night mode follows the system.
        val activityTheme: Int = if (SessionDataLoader.getInstance().isDarkModeOn) {
            AppCompatDelegate.MODE_NIGHT_YES
        } else if (SessionDataLoader.getInstance().isLightMode) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(activityTheme)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            val intent = Intent(context, SettingsActivity::class.java)
            // A null context still builds the intent, but the safe call skips startActivity, so
            // nothing opens.
            context?.startActivity(intent)
        }
    }

}
