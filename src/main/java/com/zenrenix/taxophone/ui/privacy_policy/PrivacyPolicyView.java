package com.zenrenix.taxophone.ui.privacy_policy;

import androidx.appcompat.app.c_2;

import app.policy.PolicyStatus;

import base.BaseView;
import base.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Privacy policy screen; acceptance is reported through PrivacyPolicyListener.
 */
public interface PrivacyPolicyView extends BaseView {
    void setupTopBar(TopBarView view, final Callback callback);

    boolean isAccepted();

    void setListener(PrivacyPolicyListener mListener);

    void setPrivacyPolicy(PolicyStatus privacyPolicy);

    void showProgress();

    /**
     * Opens the screen of the given class, using the given activity.
     */
    void openScreen(c_2 activity, Class clazz);

    /**
     * Gets a single callback once the user accepts the policy.
     */
    interface PrivacyPolicyListener {
        void onAccept();
    }
}
