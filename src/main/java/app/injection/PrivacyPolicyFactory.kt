/*
 * Builds the privacy policy presenter and view from one stored Context, a new instance per call;
 * two types are named PrivacyPolicyView, so the view's return type is written fully qualified.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyViewImpl

class PrivacyPolicyFactory(private val context: Context) {

    fun createPrivacyPolicyPresenter(): PrivacyPolicyView = PrivacyPolicyPresenterImpl(context)

    fun createPrivacyPolicyView(): app.policy.PrivacyPolicyView = PrivacyPolicyViewImpl(context)
}
