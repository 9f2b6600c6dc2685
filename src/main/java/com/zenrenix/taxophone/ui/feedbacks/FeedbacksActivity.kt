/*
 * Hosts the feedback-links screen: onCreate inflates the layout, looks up the top bar and content
 * container, injects the presenter and view, places the view in the container and moves the
 * presenter through attach, start and resume. The lookups and the injection must both finish
 * before the view is used, since all four fields are lateinit. Each resume logs the screen to
 * analytics, and any configuration change that reaches the activity updates night mode, clears the
 * marker bitmap cache and recreates the activity.
 */
package com.zenrenix.taxophone.ui.feedbacks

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
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.FeedbacksInjectorFactory
import ui.feedbacks.screen.FeedbackLinksView
import ui.feedbacks.screen.FeedbacksPresenter
import app.injection.FeedbacksFactory
import javax.inject.Inject
import app.startup.SessionDataLoader

class FeedbacksActivity : BaseActivity2(), Callback {

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, FeedbacksActivity::class.java)
            // With a null context nothing starts and the Intent is dropped.
            context?.run {
                context.startActivity(intent)
            }
        }
    }

    @Inject lateinit var presenter: FeedbacksPresenter
    @Inject lateinit var view: FeedbackLinksView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout used is activity_tariffs; initViews needs it to contain standard_top_bar and
        // content_container.
        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The cast throws ClassCastException unless the injected FeedbackLinksView is also a View.
        attachViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.onStart()
        // The presenter is started and resumed once here; the activity's own onResume only logs
        // analytics.
        presenter.onResume()
    }

    override fun onDestroy() {
        presenter.onDestroy()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openFeedbacksScreen()
    }

    /**
     * Because this activity is passed to setupTopBar as the callback, its call() routes to the
     * normal back handling.
     */
    override fun call() = onBackPressed()

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    // Re-applies the night mode to the current system setting before the screen is recreated.
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            // In DARK mode only a switch to system night is acted on, setting syncResult true; a
            // switch to day changes no night mode but still clears the cache and recreates.
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE &&
            (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
        ) {
            SessionDataLoader.getInstance().syncResult = false
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)

        recreate()
    }

    fun injectDependencies() {
        FeedbacksInjectorFactory
            .builder()
            .feedbacksModule(FeedbacksFactory(this))
            .build()
            .injectMembers(this)
    }

    private fun openFeedbacksScreen() {
        val analytics = presenter.getAnalytics()
        analytics.logCurrentScreen(this, AnalyticsScreens.FEEDBACKS, FeedbacksActivity::class.java, Bundle())
    }
}
