/*
 * Wraps one OrderController so it can be passed around and shared as a single object.
 */
package app.injection

import app.order.OrderController

class OrderControllerHolder(val provider: OrderController)
