/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here), not the library.
 * There is no payment sheet: the client answers "not ready to pay" unless a test says otherwise.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
