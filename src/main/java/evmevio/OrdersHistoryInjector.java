/*
 * Static setters for an OrdersHistoryActivity: injectPresenter stores an OrdersHistoryView in its
 * presenter field, and injectView stores an OrdersHistoryDetailsView in its view field. Both
 * fields are assigned from this other package, so they must stay public.
 */
package evmevio;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryDetailsView;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryView;

public abstract class OrdersHistoryInjector {

    public static void injectPresenter(final OrdersHistoryActivity activity,
                                    final OrdersHistoryView presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(final OrdersHistoryActivity activity,
                                            final OrdersHistoryDetailsView view) {
        activity.view = view;
    }
}
