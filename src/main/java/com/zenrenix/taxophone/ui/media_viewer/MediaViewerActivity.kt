/*
 * Hosts an image viewer screen. `start` stores a finish callback in a companion field and launches
 * the activity with a "mode" extra. `onCreate` binds the top bar and container, injects the
 * presenter and content view, and hands the mode to the presenter as filter text before loading
 * images or requesting permission. Back navigation runs through `handleBack` (via `call`) or
 * `onBackPressed`; both first step the presenter back out of a shown image, and both run the
 * stored callback once before clearing it. Configuration changes reapply the night mode chosen in
 * session settings and then recreate the activity.
 */
package com.zenrenix.taxophone.ui.media_viewer

import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import address.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import imageviewer.ImageViewerView as ContentView
import di.DiComponent
import app.injection.MediaViewerFactory
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.startup.SessionDataLoader

class MediaViewerActivity : BaseActivity2(), Callback, MediaViewerView.MediaViewerCallback {

    lateinit var view: ContentView
    lateinit var presenter: MediaViewerView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    /**
     * Returns the "mode" extra written by `start`, or null when the intent has no extras bundle or
     * no such key.
     */
    private val mode: String?
        private get() {
            if (intent != null) {
                val bundle = intent.extras
                if (bundle != null) {
                    return bundle.getString("mode")
                }
            }
            return null
        }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun openNextScreen() {
        presenter.analytics.logCurrentScreen(
            this,
            AnalyticsScreens.MEDIA_VIEWER,
            MediaViewerActivity::class.java,
            Bundle()
        )
    }

    /**
     * Steps are checked in order. With filter text set, the screen closes at once. Otherwise a
     * shown image is reset first, then a selection is cleared, and only when neither applies does
     * the activity close. For example, if an image is shown and two items are selected, the first
     * press resets the view and returns early without closing.
     */
    private fun handleBack() {
        if (presenter.hasFilterText()) {
            finishCallback?.call()
        } else {
            if (presenter.isImageShown()) {
                presenter.resetViewState()
                return
            } else if (presenter.hasSelectedImages()) {
                presenter.clearSelection()
                return
            }
            finishCallback?.call()
        }
        // The callback lives in the companion object, so it is cleared here to keep it from
        // running a second time on a later close.
        finishCallback = null
        super.onBackPressed()
    }

    override fun onRetry() {
        presenter.requestPermissions(this)
    }

    override fun onClose() {
        finishCallback?.call()
        finishCallback = null
        finish()
    }

    fun injectDependencies() {
        DiComponent.builder().factory(MediaViewerFactory(this)).build().inject(this)
    }

    override fun onButtonStyleChanged(buttonType: ButtonStyle) {
        topBarView.setBackBackgroundType(buttonType)
        topBarView.onAttached()
    }

    override fun onUrlLoaded(title: String) {
        topBarView.setTitle(title)
        topBarView.onAttached()
    }

    override fun call() {
        handleBack()
    }

    override fun onBackPressed() {
        // Unlike `handleBack`, this path ignores selection. It closes unless an image is shown and
        // there is no filter text, in which case it only resets the view state.
        if (!presenter.isImageShown() || presenter.hasFilterText()) {
            finishCallback?.call()
            finishCallback = null
            super.onBackPressed()
        } else presenter.resetViewState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode the night setting follows the new configuration both ways. DARK and WHITE
        // only act when the system flag matches their own mode, and they record that through
        // `setSyncResult`.
        if (SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE &&
            newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        ) {
            SessionDataLoader.getInstance().setSyncResult(false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Cleared before `recreate()` so cached bitmaps are not reused after the configuration
        // change.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        // Recreating runs `onDestroy` and then `onCreate` again, so the old presenter releases its
        // resources and a fresh one is injected.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        bindViews()
        // Fills the lateinit `view` and `presenter` fields. It must come after `bindViews` and
        // before any use of those fields, or an uninitialized-property exception is thrown.
        injectDependencies()

        view.bind(topBarView, this, presenter.topBarAction)
        attachViewById(container.id, view as View)

        presenter.setListener(this)
        // The mode extra becomes the filter text that both back handlers check to decide whether
        // back closes the screen immediately.
        presenter.setFilterText(mode)
        presenter.attachView(view)
        presenter.resetViewState()
        presenter.loadImagesOrRequestPermission()
    }

    override fun onDestroy() {
        presenter.releaseResources()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen on every resume, not only on first creation.
        openNextScreen()
    }

    companion object {
        /**
         * Kept static so it survives from `start` to the new instance. A second `start` before
         * closing overwrites the first callback.
         */
        private var finishCallback: BaseActivity.VoidCallback? = null

        /**
         * @param context context
         * @param onFinish   called when the screen is closed
         */
        @JvmStatic
        fun start(context: Context?, onFinish: BaseActivity.VoidCallback?, mode: String?) {
            finishCallback = onFinish
            val intent = Intent(context, MediaViewerActivity::class.java)
            intent.putExtra("mode", mode)
            context?.startActivity(intent)
        }
    }
}
