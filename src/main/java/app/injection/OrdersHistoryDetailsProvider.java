/*
 * Static bridge from OrdersHistoryModule to the dependency graph; the abstract class has no
 * instances, and each call asks the module again through createOrdersHistoryView.
 */
package app.injection;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryDetailsView;

import dagger.internal.Preconditions;

/**
 * Provides the orders history screen's view; a null from the module fails here, not in the screen.
 */
public abstract class OrdersHistoryDetailsProvider {

    public static OrdersHistoryDetailsView provideOrdersHistoryView(OrdersHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createOrdersHistoryView());
    }
}
