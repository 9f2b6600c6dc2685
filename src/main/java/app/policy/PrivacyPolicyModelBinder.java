/*
 * Static setters that write collaborators straight into a privacy-policy presenter's fields:
 * setRouter stores an analytics tracker, setInteractor an auth provider and setDataSource a taxi
 * company repository, each assigned as given with no null check.
 */
package app.policy;

import analytics.AnalyticsTracker;
import auth.AuthProvider;
import app.company.TaxiCompanyRepository;

public abstract class PrivacyPolicyModelBinder {
    public static void setRouter(com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl targetObject, AnalyticsTracker obj) {
        targetObject.analyticsProvider = obj;
    }

    public static void setInteractor(com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl targetObject, AuthProvider obj) {
        targetObject.authProvider = obj;
    }

    public static void setDataSource(com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl targetObject, TaxiCompanyRepository obj) {
        targetObject.settings = obj;
    }
}
