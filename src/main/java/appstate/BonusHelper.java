/*
 * Checks and adjusts the bonus amount a client wants to spend on the current order. Limits come
 * from the current client's bonus settings, the preliminary cost for the selected crew type, and a
 * rounding step, and amounts are checked or floored against that step with BigDecimal. applyBonus
 * is the entry point: it rewrites the shared PaymentOptions from PaymentManager, and the private
 * helpers read the same singletons on each call.
 */
package appstate;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.math.BigDecimal;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

public abstract class BonusHelper {
    /**
     * Returns true only when a client exists, has bonuses enabled, bonusSum is within the cap, and
     * bonusSum is an exact multiple of a positive rounding step. Example: with a cap of 300 and a
     * step of 50, 150 passes, 160 fails on remainder 10, and 350 fails the cap.
     */
    private static boolean canUseBonus(double bonusSum) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            boolean canUseBonus = clientInfo.useBonus();
            // The cap is the configured maximum when useBonusMax is set and the whole balance
            // otherwise. A preliminary estimate then lowers it to the cost for the selected crew
            // type.
            double bonusMax = clientInfo.useBonusMax() ? clientInfo.getBonusMax() : clientInfo.getBonusValue();
            OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

            if (preliminaryInfo != null) {
                bonusMax = Math.min(bonusMax, preliminaryInfo.getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()).getCost());
            }

            BigDecimal bonusRounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
            BigDecimal bonus = BigDecimal.valueOf(bonusSum);

            if (!canUseBonus) {
                return false;
            }
            if (bonusSum > bonusMax) {
                return false;
            }

            // BigDecimal.valueOf goes through the decimal string of the double, so 0.3 with a step
            // of 0.1 leaves a remainder of exactly 0.
            if (bonusRounding.doubleValue() > 0) {
                return bonus.remainder(bonusRounding).doubleValue() == 0.0D;
            } else {
                return true;
            }
        }
        return false;
    }

    private static double getBonusLimit() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusValue(), clientInfo.getBonusMaxValue());
        }
        return 0.0D;
    }

    private static double getBonusRounding() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return clientInfo.getBonusSumRounding();
        }
        return 1.0D;
    }

    /**
     * Floors the lower of the crew group cost and the bonus limit to a multiple of the step.
     * Example: cost 347, balance 500, max 400, step 10 gives min 347, remainder 7, result 340. A
     * step of 0 or less returns the min unrounded.
     */
    public static double getRoundedBonusLimit() {
        BigDecimal next = BigDecimal.valueOf(getCrewGroupCost());
        BigDecimal min = BigDecimal.valueOf(Math.min(next.doubleValue(), getBonusLimit()));
        BigDecimal dec = BigDecimal.valueOf(getBonusRounding());

        if (dec.doubleValue() > 0) {
            BigDecimal remainder = min.remainder(dec);
            return min.subtract(remainder).doubleValue();
        } else {
            return BigDecimal.valueOf(min.doubleValue()).doubleValue();
        }
    }

    /**
     * Outside online mode, or without an estimate or a selected crew type, the cost is 0, which
     * caps the rounded limit at 0 for non-negative bonus values.
     */
    private static double getCrewGroupCost() {
        if (OrderController.getInstance().isOnlineMode()) {
            OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            CrewType activeCrewGroup = CrewTypeManager.getInstance().getSelectedCrewType();

            if (preliminaryInfo != null && activeCrewGroup != null) {
                return preliminaryInfo.getCostForCrewGroup(activeCrewGroup).getCost();
            }
        }
        return 0.0D;
    }

    /**
     * Gives the amount that replaces a requested sum that failed validation. It is 0 when data is
     * missing or bonuses are off; otherwise it is the rounded limit if a step is set, else
     * min(cost, limit).
     */
    private static double getBonusToApply() {

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo != null && paymentOptions != null) {

            if (!clientInfo.useBonus()) {
                return 0.0D;
            }

            if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() <= 0.0D) {
                return 0.0D;
            }

            BigDecimal cost = BigDecimal.valueOf(
                    Math.min(getCrewGroupCost(), getBonusLimit()));
            double bonusRounding = clientInfo.getBonusSumRounding();

            if (BigDecimal.valueOf(bonusRounding).doubleValue() > 0) {
                return BigDecimal.valueOf(getRoundedBonusLimit()).doubleValue();
            } else if (cost.doubleValue() == 0.0D) {
                return 0.0D;
            } else {
                return cost.doubleValue();
            }
        }
        return 0.0D;
    }

    /**
     * Does nothing when PaymentManager already has a bonus parameter. A valid requested sum is
     * kept. A missing client, or one with bonuses disabled, turns bonus use off and zeroes the
     * sum. An invalid positive request is replaced by getBonusToApply.
     */
    public static void applyBonus() {
        if (PaymentManager.getInstance().hasBonusParam()) return;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            boolean useBonus = paymentOptions.useBonus();
            double bonusSum = paymentOptions.getBonusSum();

            if (useBonus && bonusSum > 0.0D && canUseBonus(bonusSum)) {
                paymentOptions.setBonusSum(bonusSum);
            } else if (clientInfo == null || !clientInfo.useBonus()) {
                paymentOptions.setUseBonus(false);
                paymentOptions.setBonusSum(0.0D);
            } else if (useBonus && bonusSum > 0.0D) {
                paymentOptions.setBonusSum(getBonusToApply());
            }
        }
    }

}
