/*
 * Static setters that assign a FundsFillingActivity's presenter and view fields from outside the
 * activity; each call replaces the previous value.
 */
package app.funds.filling;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingView;

public abstract class FundsFillingInjector {

    public static void setPresenter(FundsFillingActivity activity, FundsFillingView presenter) {
        activity.presenter = presenter;
    }

    public static void setView(FundsFillingActivity activity, FundsFillingViewContract view) {
        activity.view = view;
    }
}
