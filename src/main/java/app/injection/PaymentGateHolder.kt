package app.injection

import com.zenrenix.taxophone.api.payment.PaymentGateService

/**
 * Wraps one PaymentGateService instance so it can be passed around and shared as a single object.
 */
class PaymentGateHolder(val service: PaymentGateService)
