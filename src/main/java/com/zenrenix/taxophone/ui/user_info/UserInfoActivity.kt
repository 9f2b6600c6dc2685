/*
 * Runs a user-info screen: an injected view sits in the content container, an injected presenter
 * drives it, and a small top menu with a log-out item and an optional account-deletion item
 * animates over the screen. The presenter calls back through UserInfoView.UserInfoListener to open
 * or close the menu, toggle a loading overlay, show snackbars, start intents, restart the app or
 * finish. menuVisible records whether the menu has finished showing, and back presses close the
 * menu before leaving the screen. Configuration changes reapply the night mode and recreate the
 * activity.
 */
package com.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import app.di.UserInfoInjectorFactory
import app.injection.UserInfoModule
import app.startup.SessionDataLoader
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.ui.bind.TopBarListener
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import javax.inject.Inject

class UserInfoActivity : BaseActivity2(), Callback, UserInfoView.UserInfoListener {

    @Inject
    lateinit var presenter: UserInfoView
    @Inject
    lateinit var view: TopBarListener
    lateinit var screenRootView: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var topMenuBackground: View
    lateinit var topMenuLayout: LinearLayout
    lateinit var menuUserExitTextView: TextView
    lateinit var menuUserDeleteTextView: TextView
    lateinit var waitProgressBar: ProgressBar
    private var menuVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_info)

        initViews()
        // initViews must come first and inject must precede setupTopMenu, which reads
        // presenter.userInfo and the looked-up views.
        inject()
        setupTopMenu()

        // The injected listener is cast to View, so the injected object must also be a View or
        // this throws ClassCastException.
        attachViewById(container.id, view as View)

        // The listener and view are set before onAttach so the presenter can call back and drive
        // the view as soon as it attaches.
        presenter.setListener(this)
        presenter.setView(view)
        presenter.setupTopBar(topBarView, this)

        presenter.onAttach()

        presenter.hideKeyboard()
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToNext()
    }

    private fun navigateToNext() {
        presenter.getAnalytics()
            .logCurrentScreen(this, AnalyticsScreens.USER_INFO, UserInfoActivity::class.java, Bundle())
    }

    override fun onIntentResult(intent: Intent?) {
        // A null intent is ignored.
        intent?.let { startActivity(intent) }
    }

    /**
     * Both views animate with true. menuVisible is set only when the layout's animation ends, so a
     * back press during the animation still leaves the screen.
     */
    override fun onCancel() {
        ViewAnimations2.setVisibilityAnimatedGone(topMenuBackground, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(topMenuLayout, true) { finishShowMenu() }
    }

    override fun onSave() {
        restartApp()
    }

    override fun onMenuItemSelected(id: Int) {
        showSnackbarById(screenRootView, id, false)
    }

    /**
     * The menu background also serves as the overlay behind the progress bar. Both appear while
     * loading, and both are hidden when loading ends, even if the menu was open.
     */
    override fun onStateChanged(isLoading: Boolean) {
        topMenuBackground.visibility = if (isLoading) View.VISIBLE else View.GONE
        waitProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Finishes directly without the menu check that call() gets through onBackPressed.
     */
    override fun onBack() {
        finish()
    }

    private fun setupTopMenu() {
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE
        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)
        // The delete label is set only when deletion is allowed; otherwise the item keeps its
        // layout text and is hidden at the end of this method.
        if (presenter.userInfo.isAccountDeletionAllowed()) {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        topMenuBackground.setOnClickListener { view -> onBackgroundClicked(view) }

        var drawable: Drawable = BitmapUtils.tintDrawableWithColor(this,
            R.drawable.ic_remove_user_data,
            R.color.auth_view_toolbar_action_color
        )
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

        if (presenter.userInfo.isAccountDeletionAllowed()) {
            drawable = BitmapUtils.tintDrawableWithColor(this,
                R.drawable.ic_profile_delete,
                R.color.favorite_heart_color
            )
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(drawable,
                null,
                null,
                null)
        }

        // Both items get the wider measured width so they line up, for example exit at 180 px and
        // delete at 240 px both become 240. This runs after labels and icons are set, so the
        // measurement includes them.
        val width1: Int = ViewAnimationUtils.measureWidth(menuUserExitTextView)
        val width2: Int = ViewAnimationUtils.measureWidth(menuUserDeleteTextView)
        ViewAnimationUtils.setViewWidth(menuUserExitTextView, width1.coerceAtLeast(width2))
        ViewAnimationUtils.setViewWidth(menuUserDeleteTextView, width1.coerceAtLeast(width2))

        menuUserExitTextView.setOnClickListener { view -> onExitMenuClicked(view) }
        menuUserDeleteTextView.setOnClickListener { view -> onDeleteMenuClicked(view) }

        // Delete visibility is decided once here; a later change in the permission is caught only
        // by the check in onDeleteMenuClicked.
        menuUserDeleteTextView.visibility = if (presenter.userInfo.isAccountDeletionAllowed()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Both views animate with false. clickAction runs only after the layout's animation ends, and
     * then menuVisible is cleared.
     */
    override fun onHideTomMenu(clickAction: (() -> Unit)?) {
        ViewAnimations2.setVisibilityAnimatedGone(topMenuBackground, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(topMenuLayout, false) { finishHideMenu(clickAction) }
    }

    private fun onBackgroundClicked(view: View) {
        onHideTomMenu(null)
    }

    private fun onExitMenuClicked(view: View) {
        // The exit item's action is the log-out question, run after the menu closes.
        onHideTomMenu { presenter.onLogOut() }
    }

    private fun onDeleteMenuClicked(view: View) {
        // The permission is checked again, so a click here does nothing when deletion is not
        // allowed.
        if (presenter.userInfo.isAccountDeletionAllowed()) {
            onHideTomMenu { presenter.showInfo() }
        }
    }

    private fun finishHideMenu(clickAction: (() -> Unit)?) {
        // A null action, as from a background tap or back press, just closes the menu.
        if (clickAction != null) {
            clickAction()
        }
        menuVisible = false
    }

    private fun finishShowMenu() {
        menuVisible = true
    }

    private fun initViews() {
        screenRootView = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        topMenuBackground = findViewById(R.id.top_menu_background)
        topMenuLayout = findViewById(R.id.top_menu_layout)
        menuUserExitTextView = findViewById(R.id.top_menu_layout_account_exit)
        menuUserDeleteTextView = findViewById(R.id.top_menu_layout_account_delete)
        waitProgressBar = findViewById(R.id.wait_progress)
    }

    fun inject() {
        // UserInfoModule receives this activity, and injectMembers fills the @Inject fields
        // presenter and view.
        UserInfoInjectorFactory.builder().userInfoModuleOther(UserInfoModule(this))
            .build().injectMembers(this)
    }

    /**
     * Top-bar callback. It goes through onBackPressed below, so with the menu open it closes the
     * menu instead of leaving.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        if (menuVisible) {
            onHideTomMenu(null)
        } else {
            super.onBackPressed()
        }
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
            if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
            // Each fixed choice acts only when the system mode already agrees. WHITE with night-no
            // stores sync result false and sets MODE_NIGHT_NO. WHITE with night-yes leaves the
            // night mode alone, though the cache is still cleared and the screen recreated.
            if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // This runs after every branch, so any configuration change clears the cache and rebuilds
        // the activity.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    companion object {

        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, UserInfoActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
