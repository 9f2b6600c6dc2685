/*
 * Hosts the account deletion screen: it inflates the layout, injects the presenter and view,
 * places the view in the content container, and then wires listener, view, top bar and phone input
 * in a fixed order in onCreate. The presenter reports back through AccountDeleteListener by
 * switching the progress bar and the white_flap view and asking for the keyboard, and
 * onDeleteConfirmed ends in restartApp. Back navigation from the top bar arrives through call(). A
 * configuration change reapplies the night mode setting and recreates the activity.
 */
package com.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.startup.SessionDataLoader
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.AccountDeleteInjectorFactory
import addressmap.MarkerIconFactory
import javax.inject.Inject
import app.injection.AccountDeleteModule
import app.analytics2.AnalyticsScreens
import views.AccountDeleteView
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteView as AccountDeletePresenter

/**
 * Экран удаления аккаунта.
 * Пользователь подтверждает действие вводом номера телефона,
 * после чего происходит удаление аккаунта и очистка локальных данных.
 */
class AccountDeleteActivity : BaseActivity2(), Callback, AccountDeletePresenter.AccountDeleteListener {

    /**
     * Bound in initViews from the layout; reading any of these four before onCreate runs throws.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar

    @Inject
    lateinit var presenter: AccountDeletePresenter

    @Inject
    lateinit var view: AccountDeleteView

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        loadInProgress = findViewById(R.id.load_progress)
    }

    /**
     * The interactor calls this REDIRECT_DELAY (750 ms) after clearing local data, so the screen
     * never returns to its input state.
     */
    override fun onDeleteConfirmed() {
        restartApp()
    }

    fun injectDependencies() {
        AccountDeleteInjectorFactory.builder()
            .accountDeleteModule(AccountDeleteModule(this))
            .build()
            .injectMembers(this)
    }

    private fun navigateHere() {
        presenter.getAnalytics().logCurrentScreen(
            this,
            AnalyticsScreens.ACCOUNT_DELETE,
            AccountDeleteActivity::class.java,
            Bundle()
        )
    }

    /**
     * Each flag drives its own view: (true, true) shows both progress and overlay, (false, true)
     * leaves only the overlay, and (false, false) hides both.
     */
    override fun onLoadingStateChanged(isLoading: Boolean, isSuccess: Boolean) {
        loadInProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        whiteFlap.visibility = if (isSuccess) View.VISIBLE else View.GONE
    }

    /**
     * This is the callback handed to the top bar in setupTopBar, so its back action behaves like
     * the system back button.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_delete)
        initViews()
        // Injection must come before attachViewById and every presenter call, since presenter and
        // view stay unset until then.
        injectDependencies()
        attachViewById(container.id, view as View)
        // The listener and view are set before start and dismiss because the interactor's dismiss
        // fills the view and calls onShowKeyboard through the listener.
        presenter.setListener(this)
        presenter.attachView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.start()
        presenter.dismiss()
    }

    override fun onResume() {
        super.onResume()
        navigateHere()
    }

    override fun onDestroy() {
        // In the interactor this disposes a running deletion request, so neither result handler
        // fires after the activity is gone.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onStop() {
        // Hides the keyboard for the phone field each time the screen stops.
        onHideKeyboard(view.editView)
        super.onStop()
    }

    override fun onShowKeyboard(view: View) {
        // Posting to the main looper defers the call by 500 ms, so a request made during onCreate
        // runs only after that pass has finished.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(view) }, 500)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night bit directly, while DARK and WHITE act only when the system
        // switches to the matching mode, then store the sync result and force that mode; every
        // other combination leaves night mode unchanged.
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

        // Cached marker bitmaps are dropped so that none built under the old configuration are
        // reused after recreate().
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    companion object Launcher {
        fun start(context: Context?) {
            context?.startActivity(Intent(context, AccountDeleteActivity::class.java))
        }
    }
}
