/*
 * Hosts the about screen. onCreate inflates the layout, finds the views, injects the presenter and
 * view through ActivityComponent, then attaches the view to the container and the presenter before
 * asking for content. The presenter sends messages back through onItemSelected, shown as
 * snackbars, and the top bar's back callback arrives in call(). A configuration change aligns the
 * night mode with the stored DarkMode setting and then recreates the activity.
 */
package com.zenrenix.taxophone.ui.about

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics2.AnalyticsScreens
import di.ActivityComponent
import app.injection.ActivityModule
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.about.AboutView
import com.zenrenix.taxophone.ui.about.AboutView as AboutPresenter
import javax.inject.Inject

class AboutActivity : BaseActivity2(), Callback, AboutPresenter.AboutListener {

    override fun onItemSelected(res: Int) {
        // res is a string resource id sent by the presenter's email and terms actions.
        showSnackbarById(screenRoot, res, false)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Masking uiMode keeps only the night bits, e.g. 0x21 & 0x30 = 0x20 = UI_MODE_NIGHT_YES;
        // in SYSTEM mode the app follows the device, and an undefined night state changes nothing.
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK).let { mode ->
                if (mode == Configuration.UI_MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                } else if (mode == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            // In DARK or WHITE mode only a device change that matches the stored choice is applied
            // and recorded in syncResult; a mismatching change leaves the night mode as it was.
            if (newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().syncResult = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Cached marker bitmaps belong to the old configuration, so they are dropped before
        // recreate(), which runs after every change even when no branch above matched.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    @Inject
    lateinit var presenter: AboutPresenter

    lateinit var container: ViewGroup

    var screenRoot: ConstraintLayout? = null

    lateinit var topBarView: TopBarView

    @Inject
    lateinit var view: AboutView

    private fun initViews() {
        screenRoot = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun navigateToStartScreen() {
        presenter.getAnalytics().logCurrentScreen(
            this@AboutActivity,
            AnalyticsScreens.ABOUT,
            AboutActivity::class.java,
            Bundle()
        )
    }

    fun initDependencies() {
        ActivityComponent.builder()
            .activityModule(ActivityModule(this))
            .build()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // initViews must run first because configureTopBar and attachViewById read topBarView and
        // container, and injection must precede any use of the lateinit view and presenter.
        initViews()
        initDependencies()
        view.configureTopBar(topBarView, this)

        val contentView = view as View
        attachViewById(container.id, contentView)
        // The view must be attached before showContent, which writes to it.
        presenter.attachView(view)
        // showContent fills the screen with actions, version and icon; logAboutOpen only logs the
        // open event.
        presenter.showContent()
        presenter.setListener(this)

        presenter.onStop()
        presenter.logAboutOpen()
    }

    override fun onDestroy() {
        presenter.releaseImages()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Logs the ABOUT screen on every resume, so returning from a child screen counts again.
        navigateToStartScreen()
    }

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, AboutActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
