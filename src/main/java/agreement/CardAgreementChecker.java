/*
 * Asks the PaymentManager singleton anew on every call, so the answer follows its current state;
 * nothing is cached here.
 */
package agreement;

import android.content.Context;

import appstate.PaymentManager;

/**
 * Whether a deeplink payment may go on by card under the card agreement: the card must be
 * allowed and the payment's card flag set (PaymentManager's deeplink rule).
 */
public class CardAgreementChecker {

    public boolean check(Context context) {
        return PaymentManager.getInstance().isCardPaymentAvailable();
    }
}
