/*
 * Static provider: asks AccountDeleteModule for a new view, typed views.AccountDeleteView, and
 * returns it through checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import views.AccountDeleteView;

import dagger.internal.Preconditions;

/**
 * Provides the account deletion screen's view; a null from the module fails here, not in the screen.
 */
public abstract class DriverProfileProvider {

    public static AccountDeleteView provideAccountDeleteView(AccountDeleteModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAccountDeleteView());
    }
}
