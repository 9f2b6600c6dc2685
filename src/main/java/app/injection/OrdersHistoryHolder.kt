package app.injection

import app.orders.OrdersHistoryManager

/**
 * Wraps one OrdersHistoryManager instance so it can be passed around and shared as a single object.
 */
class OrdersHistoryHolder(val provider: OrdersHistoryManager)
