/*
 * Static provider: asks AddCardModule for a new view and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import app.ui.addcard.AddCardContract;

import dagger.internal.Preconditions;

/**
 * Provides the add card screen's view; a null from the module fails here, not in the screen.
 */
public abstract class CardStoreProvider {

    public static AddCardContract provideAddCardView(AddCardModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAddCardView());
    }
}
