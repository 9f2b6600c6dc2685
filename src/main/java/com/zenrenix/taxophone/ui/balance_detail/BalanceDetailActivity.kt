/*
 * Hosts the balance detail screen: launch packs a numeric launch type and a client id into the
 * intent, and onCreate reads them back, hands them to the injected presenter, then attaches and
 * starts it with the injected operations view placed in the layout's container. Lifecycle calls
 * drive the presenter and analytics: onCreate logs an open event, onResume logs the screen,
 * onDestroy disposes the presenter. Back navigation from the top bar or the system goes through
 * one path, which may open MainActivity first. Configuration changes apply night mode from the
 * stored DarkMode setting, drop cached marker bitmaps and recreate the activity.
 */
package com.zenrenix.taxophone.ui.balance_detail

import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailView.BalanceType
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import di.DiComponent
import app.injection.BalanceDetailFactory
import javax.inject.Inject
import app.ui.binding.OperationsView
import app.startup.SessionDataLoader

class BalanceDetailActivity : BaseActivity2(), Callback {
    companion object {
        private const val LAUNCH_TYPE_EXTRA = "launch_type"
        private const val CLIENT_ID_EXTRA = "client_id"

        @JvmStatic
        fun launch(context: Context?, launchType: Int = 0, clientId: Int = -1) {
            val intent = Intent(context, BalanceDetailActivity::class.java)
            intent.putExtra(LAUNCH_TYPE_EXTRA, launchType)
            intent.putExtra(CLIENT_ID_EXTRA, clientId)
            context?.startActivity(intent)
        }
    }

    @Inject
    lateinit var presenter: BalanceDetailView

    @Inject
    lateinit var view: OperationsView

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    /**
     * Set once in onCreate from the client id handed to the presenter and read only in
     * onBackPressed.
     */
    private var hasClient = false

    /**
     * Falls back to -1 only when the intent has no extras at all; launch always puts this key.
     */
    private val clientId: Int
        get() = intent?.extras?.getInt(CLIENT_ID_EXTRA) ?: -1

    /**
     * Unknown codes also end as USUAL: 1 gives CASHLESS, while 7 maps to null and then USUAL, as
     * do missing extras.
     */
    private val launchType: BalanceType
        get() = intent?.extras?.getInt(LAUNCH_TYPE_EXTRA)?.let { launchType ->
            when (launchType) {
                0 -> BalanceType.USUAL
                1 -> BalanceType.CASHLESS
                2 -> BalanceType.BONUS
                else -> null
            }
        } ?: BalanceType.USUAL

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun sendOpenEvent() {
        presenter.analytics.logEventWithBundle("on_balance_detail_open", Bundle())
    }

    private fun navigateToDetail() {
        presenter.analytics.logCurrentScreen(this, AnalyticsScreens.BALANCE_DETAIL, BalanceDetailActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        DiComponent.builder()
            .module(BalanceDetailFactory(this))
            .build()
            .inject(this)
    }

    /**
     * The top bar gets this activity as its callback in onCreate, so its back action takes the
     * same route as the system back key.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * Reads the type stored on the presenter, not the intent getter; for example type 2 with
     * client id -1 opens MainActivity and then this screen finishes, while type 0 or any real
     * client id just finishes.
     */
    override fun onBackPressed() {
        if (!hasClient && (presenter.launchType == BalanceType.CASHLESS || presenter.launchType == BalanceType.BONUS)) {
            MainActivity.launch(this)
        }
        super.onBackPressed()
    }

    /**
     * SYSTEM follows the new night flag directly, while DARK and WHITE act only when the system
     * flag matches the chosen mode, also recording that choice in syncResult.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        when (SessionDataLoader.getInstance().darkMode) {
            DarkMode.SYSTEM -> {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
                }
            }
            DarkMode.DARK -> {
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                    SessionDataLoader.getInstance().syncResult = true
                    androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            DarkMode.WHITE -> {
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                    SessionDataLoader.getInstance().syncResult = false
                    androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
            else -> {}
        }
        // Cached marker bitmaps are dropped so they are built again for the recreated activity.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    /**
     * Views must be found before injection and setup because setTopBar and attachViewById use
     * them, and injection must come before any use of view or presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        initViews()
        injectDependencies()
        view.setTopBar(topBarView, this)
        attachViewById(container.id, view as View)
        // Launch type and client id are set before attachView and start so the presenter has them
        // from its first load.
        presenter.launchType = launchType
        presenter.selectedClientId = clientId
        hasClient = presenter.selectedClientId != -1
        presenter.attachView(view)
        presenter.start()
        sendOpenEvent()
    }

    override fun onDestroy() {
        // The presenter is disposed before the activity is torn down by super.
        presenter.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToDetail()
    }
}
