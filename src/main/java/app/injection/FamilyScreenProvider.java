/*
 * Static provider: asks FamilyFactory for the presenter, typed FamilyView, and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.family.FamilyView;

import dagger.internal.Preconditions;

/**
 * Provides the family screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class FamilyScreenProvider {

    public static FamilyView provideFamilyPresenter(FamilyFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createFamilyPresenter());
    }
}
