package app.injection

import appstate.PaymentManager

/**
 * Wraps one PaymentManager instance so it can be passed around and shared as a single object.
 */
class PaymentHolder(val provider: PaymentManager)
