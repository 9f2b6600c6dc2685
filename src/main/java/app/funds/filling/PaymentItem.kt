package app.funds.filling

/**
 * The payment option chosen on the top-up form: a card id, or one of "google_pay", "add_card",
 * "add_sber", "add_sbp", "update"; an empty id means none is chosen yet.
 */
data class PaymentItem(val selectedId: String)
