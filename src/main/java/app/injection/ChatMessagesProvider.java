/*
 * Static provider: asks UserInfoModule for its view, typed TopBarListener, and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import app.ui.bind.TopBarListener;

import dagger.internal.Preconditions;

/**
 * Provides the user info screen's top bar view; a null from the module fails here, not in the screen.
 */
public abstract class ChatMessagesProvider {

    public static TopBarListener provideUserInfoView(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoView());
    }
}
