/*
 * Hosts the add-card screen. It inflates the shared tariffs layout and gets a presenter and a
 * content view through injection. The view is placed in the content container, and the presenter
 * is wired to that view and to this activity as listener. onCardAdded returns RESULT_OK to the
 * caller that used start, while back presses, the top-bar callback and onFinish all go through
 * onBackPressed. The window is marked secure, the connectivity receiver is registered only between
 * onResume and onPause, and a configuration change reapplies the stored dark mode and recreates
 * the activity.
 */
package com.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import app.ui.addcard.AddCardContract as AddCardContractView
import app.di.AddCardInjectorFactory
import app.dialog.CardAuthDialog
import app.injection.AddCardModule
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class AddCardActivity : BaseActivity2(), Callback, AddCardView.AddCardListener {

    companion object {
        /**
         * Request code used by start; the launching activity receives RESULT_OK from onCardAdded
         * under this code.
         */
        private const val REQUEST_CODE = 421
        private const val AUTH_PATH = "auth_path"

        @JvmStatic
        fun start(activity: Activity, authPath: String? = null) {
            activity.startActivityForResult(
                Intent(activity, AddCardActivity::class.java).apply {
                    // A null authPath is still stored, so the getter below returns null and
                    // setWebAuthPath receives null.
                    putExtra(AUTH_PATH, authPath)
                },
                REQUEST_CODE
            )
        }
    }

    lateinit var topBarView: TopBarView
    /**
     * Not assigned in this class; injectDependencies must set it before onCreate reads it, or
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: AddCardView

    lateinit var container: ViewGroup
    lateinit var view: AddCardContractView

    /**
     * Read from the launching intent on each access; it is null when the activity was started
     * without a path.
     */
    private val authPath: String?
        get() = intent.extras?.getString(AUTH_PATH)

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    /**
     * FLAG_SECURE keeps the window contents out of screenshots and non-secure displays. It is set
     * right after super.onCreate, before any content is shown.
     */
    private fun enableSecureWindow() {
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    fun injectDependencies() {
        AddCardInjectorFactory.builder().addCardModule(AddCardModule(this))
            .build().injectMembers(this)
    }

    // AddCardListener

    override fun onCardAdded() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun showAuthDialog() {
        // The dialog is not cancelable, so a back press or an outside touch cannot dismiss it; its
        // result goes to the listener that the presenter supplies.
        val authDialog = CardAuthDialog()
        authDialog.isCancelable = false
        authDialog.setListener(presenter.getCardAuthListener())

        authDialog.show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
    }

    // END AddCardListener

    override fun call() {
        // A top-bar back press follows the same rules as a hardware back press.
        onBackPressed()
    }

    /**
     * With web authorization back always finishes with RESULT_OK. Otherwise back only closes the screen in app
     * mode. In any other state the press is ignored.
     */
    override fun onBackPressed() {
        if (presenter.isWebAuthorizationUsed) {
            onCardAdded()
        } else if (presenter.isAppMode) {
            presenter.notifyCardProcessingFinished()
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Example: with DarkMode.DARK and new night bits equal to UI_MODE_NIGHT_YES, syncResult
        // becomes true and night mode is forced. With DARK and night bits NO, nothing changes
        // before the recreate. SYSTEM follows the new night bits, and an undefined night value
        // changes nothing.
        val darkMode = SessionDataLoader.getInstance().darkMode

        if (darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().syncResult = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // The marker bitmap cache is cleared on every configuration change, whichever dark-mode
        // branch ran.
        MarkerIconFactory.clearBitmapCache()

        super.onConfigurationChanged(newConfig)
        // recreate runs after super, so onDestroy tears down the presenter and onCreate injects
        // and wires a new one.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableSecureWindow()

        // setContentView must come before bindViews, which looks up the top bar and container in
        // this layout.
        setContentView(R.layout.activity_tariffs)
        bindViews()

        // Injection must come before the next line, which casts the injected view to View and
        // places it in the container.
        injectDependencies()

        replaceViewById(container.id, view as View)

        // The web auth path is handed over before the view is attached. The listener is set before
        // the top bar and the payment type view are set up.
        presenter.setWebAuthPath(authPath)
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.initTopBar(topBarView, this)
        presenter.setupPaymentTypeView()
    }

    override fun onDestroy() {
        // The presenter is torn down before the activity's own destroy runs.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onFinish() {
        onBackPressed()
    }

    override fun onPause() {
        // This unregister pairs with registerConnectivityReceiver in onResume, so the receiver is
        // registered only while the screen is resumed.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The screen is reported to the presenter on every resume, not only the first.
        presenter.openScreen(this, AddCardActivity::class.java)
        registerConnectivityReceiver()

        // If the card sum is set (isCardSumSet) when the screen returns to the foreground, the screen
        // closes instead of staying open.
        if (presenter.isCardSumSet) {
            finish()
        }
    }
}
