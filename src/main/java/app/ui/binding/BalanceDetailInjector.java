/*
 * Static setters for a BalanceDetailActivity: injectPresenter stores a BalanceDetailView in the
 * activity's presenter field, and injectView stores an OperationsView in its view field.
 */
package app.ui.binding;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailView;

public abstract class BalanceDetailInjector {

	public static void injectPresenter(final BalanceDetailActivity activity,
			final BalanceDetailView presenter) {
		activity.presenter = presenter;
	}

	public static void injectView(final BalanceDetailActivity activity,
			final OperationsView view) {
		activity.view = view;
	}
}
