/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here), not the library.
 * There is no payment sheet: the client answers "not ready to pay" unless a test says otherwise.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Options are kept but never read, so environment and theme change nothing here, unlike Google
 * Pay, where the environment selects test or production payments.
 */
public final class PaymentsClient {
    private static boolean readyToPay;
    private final Wallet.WalletOptions options;

    PaymentsClient(Wallet.WalletOptions options) {
        this.options = options;
    }

    /** Stand-in only, for a test's own call: what isReadyToPay answers from now on (false at start). */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    /** No payment sheet here: the task fails as the service would without Google Pay. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available")));
    }
}
