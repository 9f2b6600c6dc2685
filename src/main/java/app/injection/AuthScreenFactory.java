/*
 * Static provider: asks AuthFactory for the presenter and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.auth.AuthScreen;

import dagger.internal.Preconditions;

/**
 * Provides the auth screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class AuthScreenFactory {

    public static AuthScreen provideAuthPresenter(AuthFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createAuthPresenter());
    }
}
