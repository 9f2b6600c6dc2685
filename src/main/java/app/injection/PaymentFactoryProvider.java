/*
 * Static bridge from FundsFillingFactory to the dependency graph; the abstract class has no
 * instances, and each call asks the factory again.
 */
package app.injection;

import app.funds.filling.FundsFillingView;

import dagger.internal.Preconditions;

/**
 * Provides the funds filling form; a null from the module fails here, not in the screen.
 */
public abstract class PaymentFactoryProvider {

    public static FundsFillingView provideFundsFillingView(FundsFillingFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createFundsFillingView());
    }
}
