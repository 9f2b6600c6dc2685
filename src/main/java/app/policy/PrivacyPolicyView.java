/*
 * Contract for a privacy-policy screen: set up the top bar with an accept callback, the policy URL
 * and an optional decline button, render the policy text with a link-click callback, and show a
 * message.
 */
package app.policy;

import android.text.Spanned;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface PrivacyPolicyView {
    void setTopBar(TopBarView topBar, VoidCallback acceptButton, String policyUrl, boolean showDeclineButton);
    void showContent(Spanned content, Function0<Unit> onLinkClick);
    void showMessage(Spanned message);
}
