/*
 * Static provider: asks PinCodeModule for the presenter and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import app.pin.PinContract;

import dagger.internal.Preconditions;

/**
 * Provides the PIN screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class MapRouteProvider {

    public static PinContract providePinCodePresenter(PinCodeModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPinCodePresenter());
    }
}
