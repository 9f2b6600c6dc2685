/*
 * Runs the referral sharing screen and ties it to its presenter and view. onCreate inflates the
 * layout, binds views, injects the presenter and view, places the view in the container, then
 * gives the presenter the view, this activity as listener, and the start mode read from the
 * intent. Later lifecycle calls go to the presenter: onResume fills the view and logs the screen,
 * and onStop logs a show event. A callback stored by start() runs once when the screen really
 * closes, and configuration changes sync night mode and recreate the activity.
 */
package com.zenrenix.taxophone.ui.sharing

import addressmap.MarkerIconFactory
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics2.AnalyticsScreens
import app.di.DiComponent
import app.injection.SharingModule
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.startup.SessionDataLoader
import sharing.SharingView
import com.zenrenix.taxophone.ui.sharing.SharingView as SharingContract
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import javax.inject.Inject

class SharingActivity : BaseActivity2(), Callback, SharingContract.SharingListener {

    /**
     * Both injected fields are set by injectDependencies in onCreate and must not be used before
     * it runs.
     */
    @Inject
    lateinit var presenter: SharingContract

    @Inject
    lateinit var view: SharingView

    lateinit var closeImageView: ImageView
    lateinit var  container: ViewGroup
    /**
     * Nullable anchor for the snackbar in onShareUrl, bound in bindViews.
     */
    @JvmField
    var screenRoot: ConstraintLayout? = null

    /**
     * Crosses the intent as its ordinal and is mapped back in startMode; the presenter picks the
     * menu event only for MENU.
     */
    enum class StartMode {
        ORDER_FINISH,
        MENU,
        PUSH,
        UNKNOWN
    }

    companion object {

        /**
         * Static, so it is shared by all instances; a second start() replaces a callback that has
         * not run yet.
         */
        private var finishCallback: BaseActivity.VoidCallback? = null

        /**
         * With a null context nothing is launched, yet the callback is still stored.
         */
        @JvmStatic
        fun start(context: Context?, source: StartMode, callback: BaseActivity.VoidCallback?) {
            val intent = Intent(context, SharingActivity::class.java)
            finishCallback = callback

            intent.putExtra(EXTRA_START_MODE, source.ordinal)

            context?.startActivity(intent)
        }

        private const val EXTRA_START_MODE = "start_mode"
    }

    /**
     * getInt returns 0 for a missing key, so extras without start_mode give ORDER_FINISH, while no
     * intent or extras gives UNKNOWN. Any other value, including UNKNOWN's own ordinal 3, also
     * maps to UNKNOWN.
     */
    private val startMode: StartMode
        get() {
            if (intent != null) {
                val extras = intent.extras
                if (extras != null) {
                    val mode = extras.getInt(EXTRA_START_MODE)
                    return when {
                        mode == StartMode.ORDER_FINISH.ordinal -> StartMode.ORDER_FINISH
                        mode == StartMode.MENU.ordinal -> StartMode.MENU
                        mode == StartMode.PUSH.ordinal -> StartMode.PUSH
                        else -> StartMode.UNKNOWN
                    }
                }
            }
            return StartMode.UNKNOWN
        }

    /**
     * Must run after setContentView, or the lookups find nothing in the layout.
     */
    private fun bindViews() {
        closeImageView = findViewById(R.id.close_screen_img)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    /**
     * Only logs the screen through the presenter's analytics with an empty bundle, on every
     * resume.
     */
    private fun openNextScreen() {
        presenter.analytics.logCurrentScreen(this, AnalyticsScreens.SHARING, SharingActivity::class.java, Bundle())
    }

    /**
     * Called by the presenter's copy action with the formatted copy message.
     */
    override fun onShareUrl(message: String) {
        showSnackbar(screenRoot, message, false)
    }

    /**
     * VoidCallback implementation: closes the screen through back navigation.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Синхронизируем ночной режим приложения с системной конфигурацией
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            // SYSTEM follows the new uiMode directly. WHITE and DARK are only reapplied, and
            // syncResult stored, when the new mode matches the chosen one. For example, DARK with
            // a switch to night YES sets syncResult true; DARK with night NO changes nothing.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE &&
            (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            with(SessionDataLoader.getInstance()) {
                syncResult = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK &&
            (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            with(SessionDataLoader.getInstance()) {
                syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }

        // Marker bitmaps are dropped and the activity recreated, so drawables reload for the new
        // mode.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sharing)
        // Views are bound before injection because setShareImage needs closeImageView right after.
        bindViews()
        injectDependencies()

        view.setShareImage(closeImageView, this)
        // Casts the injected view to View, which throws if the bound implementation is not one.
        attachViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.setShareTarget(startMode)
    }

    /**
     * Builds a fresh component with a SharingModule for this activity on each call, filling
     * presenter and view.
     */
    fun injectDependencies() {
        DiComponent.builder()
            .module(SharingModule(this))
            .build()
            .inject(this)
    }

    override fun onDestroy() {
        // The callback runs on the real close; a destroy caused by recreate() keeps it.
        if (!isChangingConfigurations) {
            // The callback is cleared after it runs, so it fires at most once for each start().
            finishCallback?.call()
            finishCallback = null
        }

        super.onDestroy()
    }

    override fun onPause() {
        presenter.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // finishScreen refills the view on every resume, so values changed while the screen was
        // hidden appear again.
        presenter.finishScreen()
        presenter.onStart()

        openNextScreen()
    }

    override fun onStop() {
        // Logs the show event with the last recorded action on every stop, including when the
        // share chooser covers the screen.
        presenter.showProgress()

        super.onStop()
    }
}
