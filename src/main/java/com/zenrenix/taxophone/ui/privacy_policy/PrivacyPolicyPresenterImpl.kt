/*
 * Presenter for the privacy policy screen: it holds the display status that the activity sets,
 * builds the title and the HTML policy text for that status, and pushes them to the attached
 * content view. Its dependencies are injected from the application injector during construction.
 * For UPDATED status it hands the view an accept action that records the policy version and
 * notifies the listener.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import auth.AuthProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.company.TaxiCompanyRepository
import javax.inject.Inject
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.policy.PolicyStatus
import app.policy.PrivacyPolicyView as PrivacyPolicyContentView
import app.analytics2.AnalyticsScreens

class PrivacyPolicyPresenterImpl internal constructor(private val context: Context) : PrivacyPolicyView  {

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var settings: TaxiCompanyRepository

    @Inject
    lateinit var authProvider: AuthProvider
    private var policyListener: PrivacyPolicyView.PrivacyPolicyListener? = null

    override fun getListener(): PrivacyPolicyView.PrivacyPolicyListener? = policyListener

    override fun setListener(listener: PrivacyPolicyView.PrivacyPolicyListener?) {
        policyListener = listener
    }
    private lateinit var view: PrivacyPolicyContentView
    /**
     * Stays UNKNOWN until the activity sets it; until then showProgress shows nothing, the title
     * is empty and isAccepted returns true.
     */
    private var policyStatus: PolicyStatus = PolicyStatus.UNKNOWN

    override fun getPrivacyPolicy(): PolicyStatus = policyStatus

    override fun setPrivacyPolicy(privacyPolicy: PolicyStatus) {
        policyStatus = privacyPolicy
    }

    /**
     * The version is stored before the listener runs, so it is saved even when no listener is set.
     */
    private fun createAcceptAction(): () -> Unit {
        return {
            authProvider.storePrivacyPolicyVersion()
            policyListener?.onAccept()
        }
    }

    /**
     * A null aboutApp gives empty text; legacy mode separates block elements such as paragraphs
     * with blank lines.
     */
    private fun buildPolicyText(): Spanned {
        val options = TaxiCompanyRepository.getInstance().aboutApp
        return HtmlCompat.fromHtml(options ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun buildTitle(): String {
        return when (policyStatus) {
            PolicyStatus.CURRENT -> context.getString(R.string.activity_privacy_policy_title)
            PolicyStatus.UPDATED -> context.getString(R.string.privacy_policy_changes)
            else -> ""
        }
    }

    override fun onStart() {
        return
    }

    override fun attachView(view: PrivacyPolicyContentView) {
        this.view = view
    }

    init {
        inject()
    }

    /**
     * CURRENT shows the text alone and UPDATED shows the text with the accept action; the view
     * must be attached first.
     */
    override fun showProgress() {
        if (policyStatus == PolicyStatus.CURRENT) {
            view.showMessage(buildPolicyText())
        } else if (policyStatus == PolicyStatus.UPDATED) {
            view.showContent(buildPolicyText(), createAcceptAction())
        }
    }


    override fun onDestroy() {
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        val args = Bundle()
        analyticsProvider.logCurrentScreen(activity, AnalyticsScreens.PRIVACY_POLICY, clazz, args)
    }

    /**
     * Only UPDATED counts as not accepted; CURRENT and UNKNOWN both return true.
     */
    override fun isAccepted(): Boolean {
        return policyStatus != PolicyStatus.UPDATED
    }

    override fun setupTopBar(topBarView: TopBarView, listener: Callback?) {
        view.setTopBar(topBarView, listener, buildTitle(), isAccepted())
    }

    fun inject() {
        TaxophoneApplication.getApplication().injector
            .apiService
            .inject(this)
    }

}
