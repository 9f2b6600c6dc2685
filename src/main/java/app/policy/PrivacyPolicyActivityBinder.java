/*
 * Static setters that write a presenter and a view straight into a privacy-policy activity's
 * fields, so wiring code can fill them without a constructor; neither checks for null.
 */
package app.policy;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public abstract class PrivacyPolicyActivityBinder {
    public static void setPresenter(PrivacyPolicyActivity targetObject, com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView obj) {
        targetObject.presenter = obj;
    }

    public static void setView(PrivacyPolicyActivity targetObject, PrivacyPolicyView obj) {
        targetObject.view = obj;
    }
}
