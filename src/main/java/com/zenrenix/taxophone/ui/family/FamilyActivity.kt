/*
 * Hosts the family screen, where an injected presenter drives an injected screen view that is
 * placed into this activity's content container. The wiring happens in onCreate in a fixed order:
 * find views, inject, attach the top bar and screen view, attach the presenter, then set up and
 * refresh. After that, the activity routes card taps to either an external authorization URL or
 * the add-card screen. It reloads cards on add-card results and on resume when the payment flag is
 * set. A static exit callback given to start runs once when back finally leaves the screen.
 */
package com.zenrenix.taxophone.ui.family

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.analytics2.AnalyticsScreens
import app.di.FamilyInjectorFactory
import app.injection.FamilyFactory
import app.startup.SessionDataLoader
import app.util3.UrlLauncher
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import javax.inject.Inject

class FamilyActivity: BaseActivity2(), Callback, FamilyView.FamilyCallback {
    @Inject
    lateinit var presenter: FamilyView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var view: FamilyScreen

    companion object {
        /**
         * Held statically so the callback passed to start is still reachable from the new activity
         * instance; each call to start overwrites it, and onBackPressed clears it after one use.
         */
        private var exitCallback: BaseActivity.VoidCallback? = null

        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.VoidCallback?) {
            // Stored even when context is null, in which case no activity is launched but the
            // callback still waits for the next exit.
            exitCallback = callback
            val intent = android.content.Intent(context, FamilyActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun onCardSelected(card: CommonCard?) {
        // A null card stays null, but a non-null card of any other type makes this cast throw
        // ClassCastException.
        val gate = card as CardForGate?
        if (gate != null && gate.needToOpenSBOL() && !gate.authorizationPath.isNullOrEmpty()) {
            // Reached only when the card needs the external flow and has a non-empty path, which
            // is why the non-null assertion holds.
            UrlLauncher.openResolvableIntent(this, gate.authorizationPath!!, presenter.provideLogging())
        } else {
            // Every other case, including a null card, opens add-card with the path, which may
            // itself be null.
            AddCardActivity.start(this, gate?.authorizationPath)
        }
    }

    private fun initViews() {
        this.topBarView = findViewById(R.id.standard_top_bar)
        this.container = findViewById(R.id.content_container)
    }

    private fun navigateHere() {
        presenter.provideAnalytics().logCurrentScreen(this, AnalyticsScreens.FAMILY, FamilyActivity::class.java, android.os.Bundle())
    }

    override fun call() {
        onBackPressed()
    }

    override fun onAddCardRequested(redirectUrl: String?) {
        // An empty string is treated like null, so both use the no-argument start.
        if (!redirectUrl.isNullOrEmpty()) AddCardActivity.start(this, redirectUrl)
        else AddCardActivity.start(this)
    }

    fun injectDependencies() {
        // Fills presenter and view; both are lateinit, so touching either before this runs throws
        // UninitializedPropertyAccessException.
        FamilyInjectorFactory.builder()
            .familyFactoryMain(FamilyFactory(this))
            .build()
            .injectMembers(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with request code 421 are handled; RESULT_OK reloads the cards, and any
        // other code, such as a cancel, only refreshes the add-card state.
        if (requestCode == 421) {
            if (resultCode == android.app.Activity.RESULT_OK) presenter.loadCards()
            else presenter.refreshAddCardState()
        }
    }

    override fun onBackPressed() {
        // A true result means the presenter consumed the back press, so the activity stays open
        // and the callback is kept.
        if (!presenter.onBackPressed()) {
            exitCallback?.call()
            // Cleared right after firing so the callback runs at most once per start.
            exitCallback = null
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new system mode in both directions; DARK and WHITE react only when
        // the system mode matches the preference, also recording true or false as the sync result;
        // any other value changes nothing.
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
        // Drops cached marker bitmaps before the activity is rebuilt.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        // Runs for every configuration change delivered here, not only night-mode changes.
        recreate()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        initViews()
        injectDependencies()

        // topBarView and view must both be set by now, which is why initViews and
        // injectDependencies come first.
        view.setTopBar(topBarView, this)
        // The injected screen must also be a View, or this cast throws.
        attachViewById(container.id, view as android.view.View)

        // The view is attached before the listener, setup and refresh so that the presenter has a
        // target for what they produce.
        presenter.attachView(view)
        presenter.attachCardListener(this)
        presenter.setupViews()
        presenter.refresh()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateHere()

        // The flag is consumed here: cards load once, and resetting it stops the next resume from
        // loading them again.
        if (presenter.providePayment().isCardSumSet()) {
            presenter.loadCards()
            presenter.providePayment().setCardSumFlag(false)
        }
    }
}
