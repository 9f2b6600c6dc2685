/*
 * Declares the privacy policy screen host. It holds a PolicyStatus and an acceptance flag, sets up
 * the top bar, shows progress, opens other screens by Class, and reports acceptance through
 * PrivacyPolicyListener.
 */
package com.zenrenix.taxophone.ui.privacy_policy;

import androidx.appcompat.app.AppCompatActivity;

import app.policy.PolicyStatus;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PrivacyPolicyView extends BaseView {
    void setupTopBar(TopBarView view, final VoidCallback callback);

    boolean isAccepted();

    PrivacyPolicyListener getListener();

    void setListener(PrivacyPolicyListener mListener);

    PolicyStatus getPrivacyPolicy();

    void setPrivacyPolicy(PolicyStatus privacyPolicy);

    /**
     * Takes app.policy.PrivacyPolicyView, which is a different type from this interface despite
     * sharing its simple name, so the fully qualified name is required here.
     */
    void attachView(app.policy.PrivacyPolicyView view);

    void onStart();

    void onDestroy();

    void showProgress();

    void openScreen(AppCompatActivity activity, Class clazz);

    interface PrivacyPolicyListener {
        void onAccept();
    }
}
