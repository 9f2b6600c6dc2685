/*
 * Static setters that place a presenter and a view into the presenter and view fields of a
 * RenviLorActivity, overwriting earlier values without checks.
 */
package app.renvilor.ui;

import com.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter;

/**
 * Инжекция зависимостей RenviLorActivity.
 */
public abstract class RenviLorInjector {

    public static void injectListPresenter(RenviLorActivity target, RenviLorPresenter listPresenter) {
        target.presenter = listPresenter;
    }

    public static void injectView(RenviLorActivity target, RenviLorView bundlesView) {
        target.view = bundlesView;
    }
}
