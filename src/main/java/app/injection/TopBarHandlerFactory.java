/*
 * Static provider returning TariffsFactory.createTariffsView() cast to TopBarHandler, with
 * NullPointerException thrown when the factory yields null.
 */
package app.injection;

import app.ui.tariffs.TopBarHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class TopBarHandlerFactory implements Factory {

    public static TopBarHandler provideTopBarHandler(TariffsFactory tariffsFactory) {
        return (TopBarHandler) Preconditions.checkNotNullFromProvides(tariffsFactory.createTariffsView());
    }
}
