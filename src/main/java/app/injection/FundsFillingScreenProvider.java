/*
 * Static provider: asks FundsFillingFactory for the presenter, typed FundsFillingView, and returns
 * it through checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingView;

import dagger.internal.Preconditions;

/**
 * Provides the funds filling screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class FundsFillingScreenProvider {

    public static FundsFillingView provideFundsFillingPresenter(FundsFillingFactory module) {
        return Preconditions.checkNotNullFromProvides(module.createFundsFillingPresenter());
    }
}
