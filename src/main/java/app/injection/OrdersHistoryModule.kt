/*
 * Screen factory for orders history: callers ask it for a presenter or a view, and only the view
 * is given the activity held by the module.
 */
package app.injection

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryDetailsView
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryView

/**
 * Builds the orders history screen's presenter and view, each bound to the activity given here.
 */
class OrdersHistoryModule(private val activity: OrdersHistoryActivity) {

    /**
     * The presenter is built from a constant flag alone and gets no activity.
     */
    fun createOrdersHistoryPresenter(): OrdersHistoryView = OrdersHistoryPresenter(true)

    /**
     * The view class comes from the evmevio package, as written, and is handed the activity.
     */
    fun createOrdersHistoryView(): OrdersHistoryDetailsView = evmevio.OrdersHistoryView(activity)
}
