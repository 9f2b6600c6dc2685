/*
 * Hosts the favorite addresses screen, where an injected presenter drives an injected screen view
 * through modes such as the address list, manual search, editing and map search. onCreate chooses
 * the starting mode from the "for_adding" extra, SEARCH_MANUAL or ADDRESSES_LIST. It then binds
 * handlers, applies the mode and registers this activity as the presenter's callback. Back presses
 * step out of search, unsaved edits and sub-modes before finishing, and they return a "change"
 * result when the activity was started for a result. Keyboard display is delayed and gated on
 * search still being active, and sync-error visibility follows pause and resume.
 */
package com.zenrenix.taxophone.ui.favorite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.analytics2.AnalyticsScreens
import app.dialog2.AppDialogFragment
import app.di.FavoriteInjectorFactory
import app.favorite.AddressScreenMode
import app.favorite.FavoriteView as FavoriteScreen
import app.injection.FavoriteFactory
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import io.reactivex.disposables.Disposable
import base.BaseActivity2
import javax.inject.Inject

class FavoriteActivity: BaseActivity2(), FavoriteView.FavoriteCallback {
    @Inject
    lateinit var presenter: FavoriteView
    private var subscription: Disposable? = null
    lateinit var container: ViewGroup

    @Inject
    lateinit var view: FavoriteScreen

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, FavoriteActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun startForAdding(context: Context?) {
            val intent = Intent(context, FavoriteActivity::class.java)
            // This flag switches onCreate to SEARCH_MANUAL instead of the address list.
            intent.putExtra("for_adding", true)

            // Only an AppCompatActivity caller can receive the request code 457 result; any other
            // context, including null, launches nothing.
            if (context is AppCompatActivity) {
                context.startActivityForResult(intent, 457)
            }
        }

        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)

            if (context is AppCompatActivity) {
                context.startActivityForResult(intent, 457)
            }
        }

    }

    private fun initViews() {
        container = findViewById(R.id.content_container)
    }

    /**
     * A missing intent, missing extras or missing key all yield false.
     */
    private fun isForAdding(): Boolean = intent?.extras?.getBoolean("for_adding") ?: false

    override fun showDialog(dialog: AppDialogFragment, tag: String) {
        dialog.showInTransaction(supportFragmentManager, tag)
        // Commits the dialog's transaction at once so the fragment is in the manager when this
        // returns.
        supportFragmentManager.executePendingTransactions()
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * Applies the same dark-mode mapping as the family screen: SYSTEM follows the new mode, while
     * DARK and WHITE act and record a sync result only on a matching system mode; then bitmaps are
     * cleared and the activity recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        when (SessionDataLoader.getInstance().darkMode) {
            DarkMode.SYSTEM -> {
                when (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                    android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                }
            }
            DarkMode.DARK -> {
                if ((newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                    SessionDataLoader.getInstance().setSyncResult(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            DarkMode.WHITE -> {
                if ((newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_NO) {
                    SessionDataLoader.getInstance().setSyncResult(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
            else -> {
            }
        }
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)
        initViews()
        injectDependencies()
        attachViewById(container.id, view as android.view.View)

        presenter.attachView(view)
        // The mode must be set before bindHandlers and applyMode, which act on whatever mode is
        // current.
        presenter.changeMode(if (isForAdding()) AddressScreenMode.SEARCH_MANUAL else AddressScreenMode.ADDRESSES_LIST)
        presenter.bindHandlers()
        presenter.applyMode()
        presenter.logFavoritesOpen()
        presenter.setListener(this)
        presenter.showTopBar()

    }

    override fun updateShortcuts() {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip shortcut updates
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(android.content.pm.ShortcutManager::class.java)
            if (shortcutManager != null) {
                presenter.updateShortcuts(shortcutManager)
            }
        }
    }

    public override fun createFavoriteIntent(id: Long): Intent {
        // Re-declares the inherited method as public, delegating unchanged to the base class.
        return super.createFavoriteIntent(id)
    }

    fun injectDependencies() {
        FavoriteInjectorFactory.builder()
            .favoriteDetailsIntegration(FavoriteFactory(this))
            .build()
            .injectMembers(this)
    }

    override fun onBackPressed() {
        // Checked in priority order: an open search closes first, then pending unsaved changes
        // raise the data-loss dialog, and only then does the screen mode decide.
        when {
            presenter.isSearchActive() -> presenter.closeSearch()
            presenter.canSave() -> presenter.showDataLossDialog()
            else -> {
                val screenMode = presenter.currentMode()
                when {
                    // Manual search and address editing both return straight to the list.
                    screenMode == AddressScreenMode.SEARCH_MANUAL || screenMode == AddressScreenMode.EDIT_ADDRESS -> {
                        presenter.changeMode(AddressScreenMode.ADDRESSES_LIST)
                        presenter.applyMode()
                    }
                    // The presenter picks where map search goes back to, and applyMode then shows
                    // it.
                    screenMode == AddressScreenMode.SEARCH_ON_MAP -> {
                        presenter.handleBack()
                        presenter.applyMode()
                    }
                    else -> {
                        // callingActivity is non-null only when launched with
                        // startActivityForResult, as with startForAdding or startForResult.
                        if (callingActivity != null)
                            setResultWithChange()

                        super.onBackPressed()
                        finish()
                    }
                }
            }
        }
    }

    override fun onShowKeyboard(view: View) {
        // Waits 250 ms on the main thread and checks again when it runs, so closing search during
        // the delay keeps the keyboard hidden.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboardIfAllowed(this, view) }, 250)
    }

    private fun showKeyboardIfAllowed(activity: FavoriteActivity, view: View) {
        if (activity.presenter.isSearchActive()) {
            activity.showKeyboard(view)
        }
    }

    override fun onDestroy() {
        presenter.destroy()
        subscription?.dispose()
        subscription = null
        super.onDestroy()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onPause() {
        // Sync errors are hidden while the screen is paused and shown again in onResume.
        presenter.setSyncErrorVisible(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        navigateHere()
        presenter.setSyncErrorVisible(true)
    }

    private fun setResultWithChange() {
        val intent = Intent()
        // Reports whether the presenter saved anything, under the "change" key, alongside
        // RESULT_OK.
        intent.putExtra("change", presenter.isSaved())
        setResult(Activity.RESULT_OK, intent)

    }

    private fun navigateHere() {
        presenter.analytics().logCurrentScreen(this, AnalyticsScreens.FAVORITES, FavoriteActivity::class.java, android.os.Bundle())
    }
}
