/*
 * Static setters that write AgreementActivity's presenter and view fields directly, with no null
 * check, so a later call replaces the earlier value.
 */
package app.agreement;

import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

/**
 * Sets the injected members of AgreementActivity.
 */
public abstract class AgreementActivityBinder {
    public static void setPresenter(AgreementActivity activity, AgreementPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AgreementActivity activity, AgreementView view) {
        activity.view = view;
    }
}
