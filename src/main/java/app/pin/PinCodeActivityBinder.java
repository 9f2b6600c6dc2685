/*
 * These static setters write the presenter and the view straight into the activity's fields. They
 * hold no state and make no checks of their own.
 */
package app.pin;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;

/**
 * Sets the injected members of PinCodeActivity.
 */
public abstract class PinCodeActivityBinder {
    public static void setPresenter(PinCodeActivity activity, PinContract presenter) {
        activity.presenter = presenter;
    }

    public static void setView(PinCodeActivity activity, PinCodeContract view) {
        activity.view = view;
    }
}
