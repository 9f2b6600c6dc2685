/*
 * Static provider that takes BalanceDetailFactory.createBalanceDetailView() as the OperationsView,
 * throwing NullPointerException when the factory returns null.
 */
package app.injection;

import app.ui.binding.OperationsView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class OperationsViewFactory implements Factory {

    public static OperationsView provideOperationsView(BalanceDetailFactory balanceDetailFactory) {
        return (OperationsView) Preconditions.checkNotNullFromProvides(balanceDetailFactory.createBalanceDetailView());
    }
}
