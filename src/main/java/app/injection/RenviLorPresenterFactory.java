/*
 * Static provider returning RenviLorFactory.createRenviLorPresenter() without a cast, only passing
 * it through the null check that throws NullPointerException.
 */
package app.injection;

import com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class RenviLorPresenterFactory implements Factory {

    public static RenviLorPresenter provideRenviLorPresenter(RenviLorFactory renviLorFactory) {
        return Preconditions.checkNotNullFromProvides(renviLorFactory.createRenviLorPresenter());
    }
}
