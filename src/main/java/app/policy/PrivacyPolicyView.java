package app.policy;

import android.text.Spanned;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import links.LinkClickListener;
import topbar.TopBarButton;

/**
 * Screen contract; showDeclineButton controls whether the top bar offers a decline action besides
 * accept.
 */
public interface PrivacyPolicyView {
    void setTopBar(TopBarView topBar, TopBarButton acceptButton, String policyUrl, boolean showDeclineButton);
    void showContent(Spanned content, LinkClickListener onLinkClick);
    void showMessage(Spanned message);
}
