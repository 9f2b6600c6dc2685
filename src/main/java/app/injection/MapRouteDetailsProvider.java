/*
 * Static provider: asks PinCodeModule for the view and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import app.pin.PinCodeContract;

import dagger.internal.Preconditions;

/**
 * Provides the PIN screen's view; a null from the module fails here, not in the screen.
 */
public abstract class MapRouteDetailsProvider {

    public static PinCodeContract providePinCodeView(PinCodeModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPinCodeView());
    }
}
