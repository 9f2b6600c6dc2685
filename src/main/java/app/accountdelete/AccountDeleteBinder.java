/*
 * Static setters that write straight into AccountDeleteActivity's presenter and view fields.
 * setPresenter's parameter is the ui package's AccountDeleteView, while setView takes the separate
 * views.AccountDeleteView type.
 */
package app.accountdelete;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteView;

/**
 * Sets the injected members of AccountDeleteActivity.
 */
public abstract class AccountDeleteBinder {
    public static void setPresenter(AccountDeleteActivity activity, AccountDeleteView presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AccountDeleteActivity activity, views.AccountDeleteView view) {
        activity.view = view;
    }
}
