/*
 * Static provider: asks PrivacyPolicyFactory for the view and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import app.policy.PrivacyPolicyView;

import dagger.internal.Preconditions;

/**
 * Provides the privacy policy screen's view; a null from the module fails here, not in the screen.
 */
public abstract class MapRouteStoreProvider {

    public static PrivacyPolicyView providePrivacyPolicyView(PrivacyPolicyFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyView());
    }
}
