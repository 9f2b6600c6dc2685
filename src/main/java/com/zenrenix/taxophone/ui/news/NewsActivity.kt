/*
 * Hosts the news screen: it reads the launch extras written by start, injects a presenter and a
 * list view, places the view in the layout and passes lifecycle events to the presenter. Back
 * navigation chooses the next screen from flags kept in the companion object, so they describe the
 * most recent start call, not this particular instance. On a configuration change delivered here,
 * night mode is matched to the stored preference, cached marker bitmaps are cleared and the
 * activity is recreated.
 */
package com.zenrenix.taxophone.ui.news

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDelegate

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.FinishOrderActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import news.wiring.NewsCategory

import app.startup.SessionDataLoader

import addressmap.MarkerIconFactory

import di.AppComponent

import app.injection.NewsFactory

import settings2.JaldaToRepository

import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

import javax.inject.Inject

/**
 * Receives the top bar's back callback through call and tab events from the presenter through
 * onNewsUpdated.
 */
class NewsActivity : BaseActivity2(),
    Callback, NewsTabPresenter.NewsTabListener {

    @Inject
    lateinit var presenter: NewsView

    @Inject
    lateinit var view: NewsListView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    companion object {

        // Remember the calling screen so that back navigation returns to it
        private var returnToSelectCrew = false
        private var returnToBundlesStatus = false

        /**
         * Both flags are set after startActivity and on every call, so a launch from any other
         * screen clears them; a null context starts nothing and leaves both false.
         */
        @JvmStatic
        fun start(
            context: Context?,
            needToLoadNews: Boolean,
            mode: Int,
            selected: Int,
            autoRun: Boolean
        ) {
            val intent = Intent(context, NewsActivity::class.java).apply {
                putExtra("need_to_load_news", needToLoadNews)
                putExtra("mode", mode)
                putExtra("selected", selected)
                putExtra("auto_run", autoRun)
            }

            context?.startActivity(intent)

            // The match is on the exact simple class name, so a subclass of SelectCrewActivity
            // does not set the flag.
            returnToSelectCrew = context?.javaClass?.simpleName == "SelectCrewActivity"
            returnToBundlesStatus = context?.javaClass?.simpleName == "BundlesStatusActivity"
        }
    }

    /**
     * Only mode 1 selects DISCOUNTS; -1, any other number, a missing key (getInt gives 0) and
     * missing extras all give DEFAULT.
     */
    private val newsMode: NewsCategory
        get() {
            intent?.extras?.run {
                return when (this.getInt("mode")) {
                    -1 -> NewsCategory.DEFAULT
                    1 -> NewsCategory.DISCOUNTS
                    else -> NewsCategory.DEFAULT
                }
            }

            return NewsCategory.DEFAULT
        }

    /**
     * If extras exist but lack "selected", getInt gives 0, not -1; -1 comes only when the intent
     * has no extras at all.
     */
    private val selectedTab: Int
        get() {
            intent?.extras?.run {
                return this.getInt("selected")
            }

            return -1
        }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private val isAutoRun: Boolean
        get() = intent?.extras?.getBoolean("auto_run") ?: false
    private val isNeedToLoadNews: Boolean
        get() = intent?.extras?.getBoolean("need_to_load_news") ?: false

    /**
     * Order of checks: a SelectCrew origin with an active order opens FinishOrderActivity if the
     * order ended, otherwise SelectCrewActivity. A BundlesStatus origin with at least one bundle
     * reopens that screen. Every other case, including a SelectCrew origin with no active order,
     * opens MainActivity.
     */
    private fun openNextScreen() {
        if (returnToSelectCrew && presenter.newsProvider.hasActiveOrder())
            if (presenter.newsProvider.isActiveOrderEnded) FinishOrderActivity.start(this)
            else SelectCrewActivity.startWithSlideRight(this, null)
        else if (returnToBundlesStatus && JaldaToRepository.getInstance().bundleCount() > 0) BundlesStatusActivity.start(
            this)
        else MainActivity.launch(this)
    }

    /**
     * Rebuilds the top bar with the presenter's current title; the input is shown for every
     * category except DISCOUNTS.
     */
    override fun onNewsUpdated() {
        val newsMode = newsMode
        val isWithInput = newsMode != NewsCategory.DISCOUNTS
        view.setupTopBar(topBarView, this, presenter.screenTitle, isWithInput)
    }

    fun injectDependencies() {
        val component = AppComponent
            .builder()
            .newsFactory(NewsFactory(this))
            .build()

        component.inject(this)
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * The news sync state is reset before navigating so the next screen does not see stale items.
     */
    override fun onBackPressed() {
        presenter.resetSyncState()
        // The next screen is started before super.onBackPressed finishes this one.
        openNextScreen()
        super.onBackPressed()
    }

    /**
     * SYSTEM follows both night states. DARK reacts only to night-yes and sets syncResult to true.
     * WHITE reacts only to night-no and sets syncResult to false. In all three cases the marker
     * cache is cleared and recreate runs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    SessionDataLoader.getInstance().syncResult = true
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    SessionDataLoader.getInstance().syncResult = false
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        this.recreate()
    }


    /**
     * Order matters: the layout must exist before initViews, and injection before any presenter
     * call. The category is set before screenTitle is read for the top bar. The view is placed in
     * the container before the presenter attaches to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actions_news)

        initViews()
        injectDependencies()

        presenter.setNewsCategory(newsMode)
        view.setupTopBar(topBarView, this, presenter.screenTitle, newsMode != NewsCategory.DISCOUNTS)

        // NewsListView is cast to View here, so the injected object must also be an Android View.
        attachViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.setSelectedTab(selectedTab)

        presenter.setNeedToLoadNews(isNeedToLoadNews)
        presenter.setTabListener(this)
        presenter.logDiscountsAutoOpen(isAutoRun)
    }

    /**
     * Releases the presenter and Glide's in-memory image cache before the activity is destroyed.
     */
    override fun onDestroy() {
        presenter.resetSyncState()
        presenter.dispose()

        com.bumptech.glide.Glide.get(this).clearMemory()
        super.onDestroy()
    }

    /**
     * Unlike back navigation, dismissal always goes to MainActivity and ignores the stored origin
     * flags.
     */
    override fun onDismiss() {
        MainActivity.launch(this)
        finish()
    }

    /**
     * Runs the presenter's logging and banner setup each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        presenter.logScreen()
        presenter.setupNewsBanner()
        presenter.onResume()
        presenter.logDetailsScreens()
    }

}
