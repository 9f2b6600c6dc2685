/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here), not the library.
 * There is no payment sheet: the client answers "not ready to pay" unless a test says otherwise.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

/** The payment data JSON, carried in a result intent under EXTRA_PAYMENT_DATA. */
public final class PaymentData {
    /** Stand-in only: the intent extra holding the JSON (a test may put one there). */
    public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** Null when the intent carries no payment data. */
    public static PaymentData getFromIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
