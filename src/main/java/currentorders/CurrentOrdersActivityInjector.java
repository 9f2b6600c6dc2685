/*
 * Static helpers assign a presenter and a view directly into the current-orders activity's fields;
 * the parameter named adapter is the presenter.
 */
package currentorders;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;

public abstract class CurrentOrdersActivityInjector {
	public static void injectPresenter(CurrentOrdersActivity activity, CurrentOrdersPresenter adapter) {
		activity.presenter = adapter;
	}

	public static void injectView(CurrentOrdersActivity activity, CurrentOrdersView view) {
		activity.view = view;
	}
}
