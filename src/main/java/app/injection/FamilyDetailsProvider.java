/*
 * Static provider: asks FamilyFactory for the view and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.family.FamilyScreen;

import dagger.internal.Preconditions;

/**
 * Provides the family screen's view; a null from the module fails here, not in the screen.
 */
public abstract class FamilyDetailsProvider {

    public static FamilyScreen provideFamilyView(FamilyFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createFamilyView());
    }
}
