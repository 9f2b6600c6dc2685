/*
 * An activity that shows the current orders or bundles and routes navigation away from them.
 * onCreate binds the top bar and container, builds the Dagger component, then gives the injected
 * view and this activity (as callback) to the presenter before it loads data. The launching intent
 * carries the caller's simple class name and a tab ordinal. The class name decides where back
 * navigation goes. Changes to the night-mode configuration are applied according to the saved
 * dark-mode setting, followed by recreation. Orders are reloaded when connectivity returns while
 * the no-internet dialog is shown.
 */
package com.zenrenix.taxophone.ui.current_orders

import addressmap.MarkerIconFactory
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.analytics2.AnalyticsScreens
import app.di.DaggerCurrentOrdersComponent
import app.injection.CurrentOrdersModule
import app.startup.SessionDataLoader
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.FinishOrderActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import currentorders.CurrentOrdersTab
import currentorders.CurrentOrdersView
import javax.inject.Inject
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class CurrentOrdersActivity : BaseActivity2(), Callback, CurrentOrdersPresenter.CurrentOrdersCallback {

    /**
     * This is filled from the intent in onCreate and read by onBackPressed to pick the
     * destination.
     */
    private var className: String? = null
    @Inject
    lateinit var presenter: CurrentOrdersPresenter

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var view: CurrentOrdersView
    /**
     * The stored ordinal is mapped back to a tab. Missing extras, or an ordinal that matches
     * neither ORDERS nor BUNDLES, yield ORDERS. A missing key reads as 0 from getInt and is
     * compared like any other ordinal.
     */
    private val displayType: CurrentOrdersTab
        get() {
            if (intent != null) {
                val bundle = intent.extras
                if (bundle != null) {
                    val value = bundle.getInt(DISPLAY_TYPE)

                    if (value == CurrentOrdersTab.ORDERS.ordinal) {
                        return CurrentOrdersTab.ORDERS
                    }

                    if (value == CurrentOrdersTab.BUNDLES.ordinal) {
                        return CurrentOrdersTab.BUNDLES
                    }
                }
            }
            return CurrentOrdersTab.ORDERS
        }

    /**
     * This is null when the intent has no extras or lacks the key. start always puts the key.
     */
    private val callerClassName: String?
        get() {
            if (intent != null) {
                val extras = intent.extras
                if (extras != null) {
                    return extras.getString(CLASS_NAME)
                }
            }

            return null
        }

    private fun continueBundles() {
        // With a bundle in progress, destinations are turned on and the bundle status screen
        // opens. Without one, the main screen opens.
        val currentBundle = presenter.getBundlesProvider().orderBundle
        if (currentBundle != null) {
            presenter.getBundlesProvider().setUseDestinations(true)
            BundlesStatusActivity.start(this)
        } else {
            MainActivity.launch(this)
        }
    }

    private fun openSelectCrew() {
        val selectedOrder = presenter.orderProvider.activeOrder

        // Only an active order whose state is non-null and not "finished" reopens crew selection.
        // Both provider flags are set before the launch so that the crew screen sees them.
        if (selectedOrder != null && selectedOrder.state != null && selectedOrder.state != "finished") {
            presenter.getBundlesProvider().setUseDestinations(false)
            presenter.orderProvider.setOpenedFromList(true)
            SelectCrewActivity.startWithCallback(this, null)
        } else {
            MainActivity.launch(this)
        }
    }

    // Returns to the screen that opened this one
    override fun onBackPressed() {
        // With a caller name, the chosen screen is launched and this activity finishes. With none,
        // MainActivity is launched and this activity stays in the back stack.
        if (!TextUtils.isEmpty(className)) {
            // For example, a caller of "SelectCrewActivity" goes through openSelectCrew, which
            // falls back to MainActivity when no unfinished order exists.
            when (className) {
                "InitialActivity", "MainActivity" -> MainActivity.launch(this)
                "SelectCrewActivity" -> openSelectCrew()
                "JaldaToBundleStatusActivity" -> continueBundles()
                else -> MainActivity.launch(this)
            }
            finish()
        } else {
            MainActivity.launch(this)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows both system night states. DARK and WHITE react only when the system
        // switches to the matching mode: they record the sync result, then force that mode.
        if (SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // The marker cache is cleared before recreate(), so the new activity instance does not
        // reuse bitmaps made before the change.
        MarkerIconFactory.clearBitmapCache()

        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are bound first and dependencies injected next, because the view and presenter
        // setup below reads topBarView, container, view and presenter.
        setContentView(R.layout.activity_tariffs)
        bindViews()
        injectDependencies()
        className = callerClassName

        view.apply {
            setupTopBar(topBarView, this@CurrentOrdersActivity, presenter.getTopBarTitle())
            attachViewById(container.id, this as View)
        }
        // The callback and display type are set before attachView, initialize and loadData, so
        // loading already knows the tab and where to report.
        presenter.apply {
            setCallback(this@CurrentOrdersActivity)
            setDisplayType(this@CurrentOrdersActivity.displayType)
            attachView(this@CurrentOrdersActivity.view)
            initialize()
            loadData()
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.release()
        super.onDestroy()
    }

    private fun bindNavigation() {
        presenter.getAnalytics().logScreen(this, AnalyticsScreens.CURRENT_ORDERS, CurrentOrdersActivity::class.java, Bundle())
    }

    override fun onResume() {
        super.onResume()
        // The screen is logged on every resume. The connectivity receiver is active only between
        // onResume and onPause.
        bindNavigation()
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun openMainMenu() {
        MainActivity.launchWithMenu(this)
    }

    override fun openSelectCrewScreen() {
        SelectCrewActivity.startWithCallback(this, null)
    }

    override fun openBundlesStatusScreen() {
        BundlesStatusActivity.start(this)
    }

    override fun openFinishOrder() {
        FinishOrderActivity.start(this)
    }

    fun onOrderAccepted(pickupDistance: Long, isArrivedToPreOrder: Boolean, isOrderStarted: Boolean) {
        throw NullPointerException()
    }

    fun onOrderRejected(pickupDistance: Long, isNextOrderFinished: Boolean, isNextOrderCanceled: Boolean) {
        throw NullPointerException()
    }

    override fun onConnectivityLost() {
        // Repeated loss signals do not stack a second dialog.
        if (!isNoInternetDialogShown()) {
            showNoInternetDialog()
        }
    }

    override fun onConnectivityRestored() {
        // Orders are reloaded only when leaving the no-internet dialog, not on every resume signal.
        if (isNoInternetDialogShown()) {
            clearNoInternetDialog()
            presenter.reloadOrders()
        }
    }

    override fun onError(e: Throwable?): Boolean {
        return super.onError(e)
    }

    fun hasPendingOrders(): Boolean {
        // Any active order counts as pending.
        return presenter.orderProvider.getOrdersCount() > 0
    }

    /**
     * The VoidCallback call runs the same caller-based back navigation.
     */
    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        // The module receives this activity. inject fills the @Inject fields presenter and view,
        // which onCreate uses straight after.
        DaggerCurrentOrdersComponent.builder()
            .currentOrdersModule(CurrentOrdersModule(this))
            .build()
            .inject(this)
    }

    companion object {

        private const val DISPLAY_TYPE = "display_type"
        private const val CLASS_NAME = "class_name"

        /**
         * A null context does nothing. For example, starting from MainActivity stores
         * "MainActivity", which onBackPressed maps back to MainActivity.launch. The tab travels as
         * its ordinal.
         */
        @JvmStatic
        fun start(context: Context?, displayType: CurrentOrdersTab) {
            if (context != null) {
                val intent = Intent(context, CurrentOrdersActivity::class.java)
                intent.putExtra(CLASS_NAME, context.javaClass.simpleName)
                intent.putExtra(DISPLAY_TYPE, displayType.ordinal)
                context.startActivity(intent)
            }
        }
    }

    override fun onFinish() {
        finish()
    }
}
