/*
 * Static provider that asks a BalanceDetailFactory for createBalanceDetailPresenter(), casts the
 * result to BalanceDetailView and rejects null with NullPointerException.
 */
package app.injection;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class BalanceDetailPresenterFactory implements Factory {

    public static BalanceDetailView provideBalanceDetailPresenter(BalanceDetailFactory balanceDetailFactory) {
        return (BalanceDetailView) Preconditions.checkNotNullFromProvides(balanceDetailFactory.createBalanceDetailPresenter());
    }
}
