/*
 * Static setters that assign AddCardActivity's presenter and view fields directly. The presenter
 * is typed AddCardView and the view is typed AddCardContract, and each call replaces whatever the
 * field held.
 */
package app.addcard;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.add_card.AddCardView;

import app.ui.addcard.AddCardContract;

/**
 * Sets the injected members of AddCardActivity.
 */
public abstract class AddCardActivityBinder {
    public static void setPresenter(AddCardActivity activity, AddCardView presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AddCardActivity activity, AddCardContract view) {
        activity.view = view;
    }
}
