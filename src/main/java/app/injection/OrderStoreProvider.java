/*
 * Static bridge from AgreementModule to the dependency graph; the abstract class has no instances,
 * and each call asks the module again.
 */
package app.injection;

import app.agreement.AgreementView;

import dagger.internal.Preconditions;

/**
 * Provides the agreement screen's view; a null from the module fails here, not in the screen.
 */
public abstract class OrderStoreProvider {

    public static AgreementView provideAgreementView(AgreementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAgreementView());
    }
}
