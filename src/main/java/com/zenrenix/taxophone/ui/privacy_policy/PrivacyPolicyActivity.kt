/*
 * Shows the privacy policy either for reading (mode 0 or missing) or for acceptance after a change
 * (mode 1), chosen from the intent extra that openPolicy sets. onCreate injects a presenter and a
 * content view, puts the view into the container, gives the presenter the mode and this activity
 * as listener, and then has it fill the top bar and the text. While the policy awaits acceptance,
 * back is ignored; accepting opens MainActivity and closes this screen.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import addressmap.MarkerIconFactory
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.PrivacyPolicyInjectorFactory
import app.injection.PrivacyPolicyFactory
import javax.inject.Inject
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.policy.PolicyStatus
import app.policy.PrivacyPolicyView as PrivacyPolicyContentView
import app.startup.SessionDataLoader

class PrivacyPolicyActivity : BaseActivity2(), Callback, PrivacyPolicyView.PrivacyPolicyListener {
    companion object {
        @JvmStatic
        fun openPolicy(activity: Activity, mode: Int) {
            val policyIntent = Intent(activity, PrivacyPolicyActivity::class.java)
            policyIntent.putExtra("mode", mode)
            activity.startActivity(policyIntent)
        }
    }

    @Inject
    lateinit var presenter: PrivacyPolicyView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    @Inject
    lateinit var view: PrivacyPolicyContentView

    /**
     * Reads the display mode from the launch intent extras.
     */
    private fun resolveMode(): PolicyStatus {
        // A missing intent, missing extras or an unknown number all give CURRENT, and getInt
        // yields 0 for an absent key. Example: mode 5 maps to CURRENT and mode 1 to UPDATED.
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                return when (extras.getInt("mode")) {
                    0 -> PolicyStatus.CURRENT
                    1 -> PolicyStatus.UPDATED
                    else -> PolicyStatus.CURRENT
                }
            }
        }
        return PolicyStatus.CURRENT
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * presenter.isAccepted() is false only for UPDATED, so in that mode back and the top bar
     * callback both do nothing, and leaving goes through onAccept.
     */
    override fun onBackPressed() {
        if (presenter.isAccepted()) {
            super.onBackPressed()
        }
    }

    /**
     * Called from the presenter's accept action after the policy version has been stored.
     */
    override fun onAccept() {
        MainActivity.launch(this)
        finish()
    }

    /**
     * This night mode handling matches PinCodeActivity: SYSTEM follows the system, while DARK and
     * WHITE react only to a switch into their own mode; the activity is always recreated
     * afterwards.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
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
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        bindViews()

        injectDependencies()

        attachViewById(container.id, view as View)

        // The mode must be set before setupTopBar and showProgress, which pick the title and
        // content from it; attachView must also come before them because the presenter's view
        // field is lateinit.
        presenter.privacyPolicy = resolveMode()

        presenter.listener = this

        presenter.attachView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.showProgress()
        presenter.onStart()
    }

    fun injectDependencies() {
        PrivacyPolicyInjectorFactory.builder()
            .privacyPolicyFactoryMain(PrivacyPolicyFactory(this))
            .build()
            .injectMembers(this)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen view on each resume, so returning to the screen counts again.
        presenter.openScreen(this, PrivacyPolicyActivity::class.java)
        registerConnectivityReceiver()
    }
}
