/*
 * Static provider: asks AccountDeleteModule for a new presenter and passes it through
 * Preconditions.checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteView;

import dagger.internal.Preconditions;

/**
 * Provides the account deletion screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class AccountDeleteScreenProvider {

    public static AccountDeleteView provideAccountDeletePresenter(AccountDeleteModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAccountDeletePresenter());
    }
}
