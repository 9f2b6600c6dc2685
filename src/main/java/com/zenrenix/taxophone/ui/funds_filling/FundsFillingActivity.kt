/*
 * Runs the funds-filling screen for an order, started by static launch methods that store the
 * finish callback, a return-to-main flag and a FundsFillingType in the companion before firing the
 * Intent. onCreate passes that mode to the injected presenter, registers the activity as its
 * listener and starts it; the presenter can then reach back through the listener methods for
 * adding or choosing a card, state changes, messages and finishing. A Google Pay result with
 * request code 42 is parsed here, and its token and card info are handed to the presenter. Since
 * the launch state is companion-wide, the latest launch overrides earlier ones.
 */
package com.zenrenix.taxophone.ui.funds_filling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import addressmap.MarkerIconFactory
import app.analytics2.AnalyticsScreens
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.gms.wallet.PaymentData
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingView.FundsFillingListener
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingView.FundsFillingType
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.FundsFillingInjectorFactory
import app.injection.FundsFillingFactory
import javax.inject.Inject
import app.funds.filling.FundsFillingViewContract
import app.funds.filling.PaymentBaseActivity
import app.startup.SessionDataLoader
import app.util3.UrlLauncher

class FundsFillingActivity : PaymentBaseActivity(),
    Callback,
    FundsFillingListener {

    companion object {

        /**
         * Every launch method sets this, so no launch reuses the value a previous launch left.
         */
        private var returnToMain = false
        /**
         * Runs at most once per launch, because both onBackPressed and onFinish clear it after
         * calling it; until then the companion keeps whatever it references reachable.
         */
        private var finishCallback: VoidCallback? = null
        /**
         * Null until a launch method runs; onCreate hands it to setState unchanged.
         */
        private var orderMode: FundsFillingType? = null

        /**
         * Opens the screen for an order not yet created, without returning to the main screen
         * afterwards.
         */
        @JvmStatic
        fun launchNew(context: Context?, callback: VoidCallback?) {
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingType.UNCREATED_ORDER

            val intent = Intent(context, FundsFillingActivity::class.java)
            // The companion fields are written even when context is null and nothing starts.
            context?.run {
                startActivity(intent)
            }
        }

        /**
         * Same as launchNew except that the presenter gets CREATED_ORDER.
         */
        @JvmStatic
        fun launchCreated(context: Context?, callback: VoidCallback?) {
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingType.CREATED_ORDER

            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.run {
                startActivity(intent)
            }
        }

        /**
         * ORDER_EDIT mode also makes onFinish open SelectCrewActivity.
         */
        @JvmStatic
        fun launchOrderEdit(context: Context?, callback: VoidCallback?) {
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingType.ORDER_EDIT

            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.run {
                startActivity(intent)
            }
        }

        /**
         * The only launch that sets returnToMain, so closing the screen by back or by finish also
         * launches MainActivity.
         */
        @JvmStatic
        fun launchReturnToMain(context: Context?, callback: VoidCallback?) {
            returnToMain = true
            finishCallback = callback
            orderMode = FundsFillingType.UNCREATED_ORDER

            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.run {
                startActivity(intent)
            }
        }
    }

    private var screenRoot: ConstraintLayout? = null
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var shadow: View
    lateinit var progress: ProgressBar
    lateinit var waitMsg: TextView

    @Inject lateinit var presenter: FundsFillingView
    @Inject lateinit var view: FundsFillingViewContract

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_funds_filling)

        initViews()
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The overlay views found in initViews are handed to the view before it is attached.
        view.setupPaymentViews(shadow, progress, waitMsg)

        attachViewById(container.id, view as View)

        presenter.attachViewObject(view)
        // The mode and the listener are set before onViewCreated, onStart and onRefresh run.
        presenter.setState(orderMode)
        presenter.setListener(this)
        presenter.onViewCreated()
        presenter.onStart()
        presenter.onRefresh()
    }

    override fun onDestroy() {
        presenter.onDetach()

        super.onDestroy()

        if (presenter.paymentManager.isCardSumSet) {
            presenter.onStart()
            presenter.paymentManager.setCardSumFlag(false)
        }
    }

    override fun onResume() {
        super.onResume()

        // Either flag triggers one reload through onStart, and both are then cleared; for example,
        // isCardSumSet true and isCashAllowed false reloads once, and the next resume skips it.
        if (presenter.paymentManager.isCardSumSet ||
            presenter.paymentManager.isCashAllowed
        ) {
            presenter.onStart()
            presenter.paymentManager.setCardSumFlag(false)
            presenter.paymentManager.setCashAllowed(false)
        }
        openFundsScreen()
    }

    private fun initViews() {
        screenRoot = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        shadow = findViewById(R.id.funds_filling_shadow)
        progress = findViewById(R.id.funds_filling_transfer_progress)
        waitMsg = findViewById(R.id.funds_filling_transfer_progress_msg)
    }

    fun injectDependencies() {
        FundsFillingInjectorFactory
            .builder()
            .fundsFillingFactoryMain(FundsFillingFactory(this))
            .build()
            .injectMembers(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled payment sheet, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Google Pay payment data
                42 -> handlePaymentResult(data)
                // Request code 421 only reloads the presenter; its data Intent is not read.
                421 -> presenter.onStart()
            }
        }
    }

    override fun onBackPressed() {
        // Runs the callback, optionally opens MainActivity, then clears the callback before the
        // normal back handling; unlike onFinish it never opens SelectCrewActivity.
        finishCallback?.call()
        if (returnToMain) {
            MainActivity.launch(this)
        }
        finishCallback = null

        super.onBackPressed()
    }

    /**
     * call() from the VoidCallback given to setupTopBar goes through the same back path, so the
     * callback still runs once.
     */
    override fun call() = onBackPressed()

    // Re-applies the night mode to the current system setting before the screen is recreated.
    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM mode copies the new night bit into the default night mode; DARK acts only when
        // night turns on and WHITE only when it turns off, each setting syncResult to match.
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().syncResult = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE &&
            (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
        ) {
            SessionDataLoader.getInstance().syncResult = false
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)

        // Recreation happens for every configuration change that reaches this method, whichever
        // branch ran.
        recreate()
    }

    override fun onPaymentResult() {
        presenter.showCardsSelection()
    }

    override fun onAddCardRequested(path: String?) {
        // Null and empty paths both start AddCardActivity without a path.
        if (path.isNullOrEmpty()) {
            AddCardActivity.start(this)
        } else {
            AddCardActivity.start(this, path)
        }
    }

    override fun onCardChosen(card: CommonCard?) {
        val commonCardForGate = card as CardForGate?
        if (commonCardForGate?.needToOpenSBOL() == true && !commonCardForGate.authorizationPath.isNullOrEmpty()) {
            // authorizationPath was already checked to be non-empty in the condition above.
            UrlLauncher.openResolvableIntent(this, commonCardForGate.authorizationPath!!, presenter.logger)
        } else {
            // Reached for a null card, a card that needs no SBOL opening, or one with no
            // authorization path; the path may then be null.
            AddCardActivity.start(this, commonCardForGate?.authorizationPath)
        }
    }

    override fun onStateChanged() {
        // The Google Pay sheet opens only when the device was found ready to pay.
        if (presenter.paymentManager.isSberPayEnabled) {
            requestPayment()
        }
    }

    override fun showMessage(messageResId: Int) = showSnackbarById(screenRoot, messageResId, false)

    private fun openFundsScreen() {
        val analytics = presenter.analytics
        analytics.logCurrentScreen(this, AnalyticsScreens.FUNDS_FILLING, FundsFillingActivity::class.java, Bundle())
    }

    override fun onFinish() {
        // For example, after launchOrderEdit the callback runs, returnToMain is false and
        // orderMode is ORDER_EDIT, so SelectCrewActivity starts before this screen finishes.
        finishCallback?.call()

        if (returnToMain) {
            MainActivity.launch(this)
        } else if (orderMode === FundsFillingType.ORDER_EDIT) {
            SelectCrewActivity.startWithCallback(this, null)
        }
        // Cleared so that a later back press or finish does not run the callback again.
        finishCallback = null

        finish()
    }

    private fun handlePaymentResult(intent: Intent?) {
        // A null Intent ends here, with neither a token nor a cancellation reported.
        if (intent != null) {
            val paymentData = PaymentData.getFromIntent(intent)
            val token = parseToken(paymentData)

            // Only a non-empty token counts as a payment; a missing or empty one is reported as
            // cancelled.
            if (paymentData != null && token != null && token.isNotEmpty()) {
                // The card info is set before paying so the Google Pay refill uses it.
                presenter.setGpayCardInfo(parseCardInfo(paymentData))
                presenter.showPaymentToken(token)
            } else {
                presenter.showPaymentCancelled()
            }
        }
    }
}
