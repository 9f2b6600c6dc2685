/*
 * Static bridge from OrdersHistoryModule to the dependency graph; the abstract class has no
 * instances, and each call asks the module again through createOrdersHistoryPresenter.
 */
package app.injection;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryView;

import dagger.internal.Preconditions;

/**
 * Provides the orders history screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class OrdersHistoryScreenProvider {

    public static OrdersHistoryView provideOrdersHistoryPresenter(OrdersHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createOrdersHistoryPresenter());
    }
}
