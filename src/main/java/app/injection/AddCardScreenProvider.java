/*
 * Static provider: asks AddCardModule for a new presenter and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.add_card.AddCardView;

import dagger.internal.Preconditions;

/**
 * Provides the add card screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class AddCardScreenProvider {

    public static AddCardView provideAddCardPresenter(AddCardModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAddCardPresenter());
    }
}
