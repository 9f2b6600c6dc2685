/*
 * Static bridge from PrivacyPolicyFactory to the dependency graph; the abstract class has no
 * instances, and each call asks the factory again for its presenter.
 */
package app.injection;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;

import dagger.internal.Preconditions;

/**
 * Provides the privacy policy screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class PrivacyPolicyScreenProvider {

    public static PrivacyPolicyView providePrivacyPolicyPresenter(PrivacyPolicyFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyPresenter());
    }
}
