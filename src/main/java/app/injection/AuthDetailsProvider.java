/*
 * Static provider: asks AuthFactory for the view and returns it through checkNotNullFromProvides,
 * which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.auth.AuthView2;

import dagger.internal.Preconditions;

/**
 * Provides the auth screen's view; a null from the module fails here, not in the screen.
 */
public abstract class AuthDetailsProvider {

    public static AuthView2 provideAuthView(AuthFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createAuthView());
    }
}
