/*
 * Static checks for which payment paths are open. Each one combines the current payment options
 * from PaymentManager with confirmation flags from PaymentSettings, the bonus rule from
 * PaymentRules, or the active order's state. The options are read again on every call, so results
 * follow the latest settings.
 */
package app.payment;

import appstate.PaymentManager;

import app.order.OrderController;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import payment.PaymentRules;

import payment.PaymentSettings;

public abstract class PaymentAvailability {
    /**
     * Requires card use with no card confirmation needed, plus bonus use covering the whole trip
     * amount.
     */
    public static boolean isBonusCardPaymentAllowed() {
        return PaymentManager.getInstance().getPaymentOptions().useCard()
                && !PaymentSettings.isCardConfirmationRequired()
                && PaymentManager.getInstance().getPaymentOptions().useBonus()
                && PaymentManager.getInstance().getPaymentOptions().useBonusForTripWholeAmount();
    }

    public static boolean isCardAutoPaymentAllowed() {
        return PaymentManager.getInstance().getPaymentOptions().useCard()
                && !PaymentSettings.isCardConfirmationRequired()
                && !PaymentManager.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
    }

    /**
     * Cash is blocked whenever bonus payment is enabled, even if cash or cashless payment is
     * offered.
     */
    public static boolean isCashPaymentAllowed() {
        return !isBonusEnabled()
                && (PaymentManager.getInstance().getPaymentOptions().useCash()
                || PaymentManager.getInstance().getPaymentOptions().useCashless());
    }

    public static boolean isSberPayAllowed() {
        return PaymentManager.getInstance().getPaymentOptions().useSberPay()
                && !PaymentSettings.isSberpayConfirmationRequired()
                && !PaymentManager.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
    }

    /**
     * An order counts as paid when its state is pay_type_defined or finished, or when it is
     * calc_completed and non-card payment is usable. Having no active order means unpaid.
     */
    public static boolean isOrderPaid() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }
        return "pay_type_defined".equals(order.getState())
                || "finished".equals(order.getState())
                || isOrderCalculationCompleted();
    }

    /**
     * Reads the active order again rather than taking the caller's, and returns false when there
     * is none.
     */
    private static boolean isOrderCalculationCompleted() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        return createdOrder != null && "calc_completed".equals(createdOrder.getState())
                && PaymentManager.getInstance().canUseNonCardPayment();
    }

    public static boolean isBonusEnabled() {
        return PaymentManager.getInstance().getPaymentOptions().useBonus()
                && PaymentRules.canPayWithBonus();
    }
}
