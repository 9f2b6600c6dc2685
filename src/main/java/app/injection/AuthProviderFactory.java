/*
 * Hands Dagger the AuthProvider kept by an AuthProviderHolder: get() passes the stored holder to
 * the static provideAuthProvider, which reads getProvider() afresh and throws NullPointerException
 * instead of returning null.
 */
package app.injection;

import auth.AuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthProviderFactory implements Factory {
    private final AuthProviderHolder component;

    public AuthProviderFactory(AuthProviderHolder authProviderHolder) {
        this.component = authProviderHolder;
    }

    public static AuthProviderFactory create(AuthProviderHolder authProviderHolder) {
        return new AuthProviderFactory(authProviderHolder);
    }

    public static AuthProvider provideAuthProvider(AuthProviderHolder authProviderHolder) {
        return (AuthProvider) Preconditions.checkNotNullFromProvides(authProviderHolder.getProvider());
    }

    /**
     * Nothing is cached, so each get() returns whatever the holder returns at that moment.
     */
    @Override
    public AuthProvider get() {
        return provideAuthProvider(this.component);
    }
}
