/*
 * Static provider returning TariffsFactory.createTariffsPresenter() cast to TariffsView, with
 * NullPointerException thrown when the factory returns null.
 */
package app.injection;

import com.zenrenix.taxophone.ui.tariffs.TariffsView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class TariffsPresenterFactory implements Factory {

    public static TariffsView provideTariffsPresenter(TariffsFactory tariffsFactory) {
        return (TariffsView) Preconditions.checkNotNullFromProvides(tariffsFactory.createTariffsPresenter());
    }
}
