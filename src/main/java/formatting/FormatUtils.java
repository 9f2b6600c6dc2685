/*
 * Two static helpers for confirmation text: getBonusAmount delegates to BonusHelper, and
 * formatAmountMessage formats an amount through PaymentManager.
 */
package formatting;

import androidx.annotation.StringRes;

import com.zenrenix.taxophone.TaxophoneApplication;

import appstate.BonusHelper;
import appstate.PaymentManager;

/**
 * Amounts for the order checks' confirmation messages.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * The bonus the client may write off for the order: the smaller of the crew cost and the
     * client's bonus limit, rounded down to the bonus step.
     */
    public static double getBonusAmount() {
        return BonusHelper.getRoundedBonusLimit();
    }

    /**
     * The message with the amount in the currency format.
     */
    public static String formatAmountMessage(@StringRes int messageId, double amount) {
        // The message resource needs one placeholder for the formatted price string, which
        // getString fills via String.format. The application instance serves as context, so no
        // Activity is needed.
        return TaxophoneApplication.instance().getString(messageId, PaymentManager.getInstance().formatPriceWithKey(amount));
    }
}
