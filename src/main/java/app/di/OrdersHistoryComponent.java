/*
 * Declares the single injection entry point for the order history screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

/**
 * Fills the injected fields of a OrdersHistoryActivity from the module its builder was given.
 */
public interface OrdersHistoryComponent {
  void injectMembers(OrdersHistoryActivity instance);
}
