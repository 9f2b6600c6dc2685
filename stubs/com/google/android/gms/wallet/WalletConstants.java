/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here), not the library.
 * There is no payment sheet: the client answers "not ready to pay" unless a test says otherwise.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;

    private WalletConstants() {
    }
}
