/*
 * Static bridge from AgreementModule to the dependency graph; the abstract class has no instances,
 * and each call asks the module again for its presenter.
 */
package app.injection;

import app.agreement.AgreementPresenter;

import dagger.internal.Preconditions;

/**
 * Provides the agreement screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class OrderHistoryStoreProvider {

    public static AgreementPresenter provideAgreementPresenter(AgreementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAgreementPresenter());
    }
}
