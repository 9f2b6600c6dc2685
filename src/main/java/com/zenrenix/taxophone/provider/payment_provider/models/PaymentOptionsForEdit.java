/*
 * Editable copy of PaymentOptions. The constructor copies the sums and flags, then reapplies
 * per-client bonus options. Bonus limits come from the ClientInfo of the active order's client, or
 * of the current client when there is no order. Promo values come from PromotionRepository, and
 * getDiscountForCurrentOrder combines these parts under the maximum and totalSum caps. The setUse
 * methods switch the payment method by placing getNoneEmptySum in one bucket and zeroing the
 * others. validateOptions then resets the chosen bucket to totalSum minus bonusSum. The use
 * queries report the method from the flags, autoPaymentSystem and the sums.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentUtils;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import app.promotion.PromotionRepository;

import app.client.ClientInfoRepository;

import app.order.OrderController;

import app.log.AppLogger;

/**
 * Класс - обёртка над PaymentOptions,
 * позволяющий менять/вычислять параметры оплаты без привязки к определённому бонусному счёту.
 */

@Keep
public class PaymentOptionsForEdit extends PaymentOptions {

    public PaymentOptionsForEdit(PaymentOptions paymentOptions) {
        if (paymentOptions != null) {
            totalSum = paymentOptions.totalSum;
            cashSum = paymentOptions.cashSum;
            cashlessSum = paymentOptions.cashlessSum;
            bonusSum = paymentOptions.bonusSum;
            cardSum = paymentOptions.cardSum;

            clientUseBankCard = paymentOptions.clientUseBankCard;
            autoPaymentSystem = paymentOptions.autoPaymentSystem;

            clientUseCashless = paymentOptions.clientUseCashless;
            useBonus = paymentOptions.useBonus;
            useBonusMax = paymentOptions.useBonusMax;
            // A saved card id is kept only while the bank-card flag is set, so cash, cashless or
            // QR options never carry a stale card.
            selectedCardId = clientUseBankCard ? paymentOptions.selectedCardId : null;

            //установим параметры оплаты бонусами, используя восстановленные параметры
            setBonusOptionsParams(useBonus);
            // This runs after every field is copied, because the restored useBonus (on the line
            // above) and bonusSum are the arguments to these setBonusOptionsParams calls.
            setBonusOptionsParams(bonusSum);

        }
    }

    //размер максимальной скидки бонусами
    private double getBonusDiscount() {
        // When bonus is on but no amount is set (bonusSum 0), this returns the full getBonusMax.
        // Otherwise it returns the smaller of the client's limit and bonusSum: with useBonusMax
        // off, bonusValue 150 and bonusSum 200, the result is 150. With no client, the result is
        // 0.
        double result = 0;
        ClientInfo clientInfo = getOrderClientInfo();

        if (clientInfo != null) {
            double bonusMax = clientInfo.useBonusMax() ? clientInfo.getBonusMax() : clientInfo.getBonusValue();
            if (useBonus && bonusSum == 0) {
                result = getBonusMax();
            } else {
                result = Math.min(bonusMax, bonusSum);
            }
        }

        return result;
    }

    //максимум скидки бонусами
    private double getBonusMax() {
        // The limit is bonusMax when the client uses it, otherwise the bonus balance, plus the
        // promo or referral value. The promo check comes first, so when both are on only the promo
        // value is added. Example: bonusMax 300, bonusValue 100, promo 50 gives min(300, 150) =
        // 150.
        double result = 0;
        ClientInfo clientInfo = getOrderClientInfo();

        if (clientInfo != null) {
            if (clientInfo.useBonusMax()) {
                if (clientInfo.getBonusMax() > 0) {
                    if(isUsePromo()){
                        result = Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue() + getPromoCodeValue());
                    }else if(isUseRefCode()){
                        result = Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue() + getRefCodeValue());
                    }else {
                        result = Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue());
                    }
                } else if (clientInfo.getBonusValue() >= 0) {
                    if(isUsePromo()){
                        result = clientInfo.getBonusValue() + getPromoCodeValue();
                    }else if(isUseRefCode()){
                        result = clientInfo.getBonusValue() + getRefCodeValue();
                    }else {
                        result = clientInfo.getBonusValue();
                    }
                } else {
                    if(isUsePromo()){
                        result = getPromoCodeValue();
                    }else if(isUseRefCode()){
                        result = getRefCodeValue();
                    }else {
                        result = 0;
                    }
                }
            } else {
                if(isUsePromo()){
                    result = getPromoCodeValue() + clientInfo.getBonusValue();
                }else if(isUseRefCode()){
                    result = getRefCodeValue() + clientInfo.getBonusValue();
                }else {
                    result = clientInfo.getBonusValue();
                    // Only this plain-balance case is clamped at zero; the promo and referral sums
                    // above are returned as computed.
                    if (result <= 0) {
                        result = 0;
                    }
                }
            }
        }

        return result;
    }

    private ClientInfo getOrderClientInfo() {
        ClientInfo result;
        // The active order's client id is looked up in the repository; the current client is a
        // fallback. Callers treat a null result as "no client" and return 0.
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            int clientId = activeOrder.getClientId();
            result = ClientInfoRepository.getInstance().findClientById(clientId);
        } else {
            result = ClientInfoRepository.getInstance().getCurrentClient();
        }
        return result;
    }

    private double getPromoDiscount(){
        double promotionSum = 0;
        ClientInfo currentClient = getOrderClientInfo();
        // Entity clients always get 0 promo. A null client is not excluded and goes on to the
        // promotion checks.
        if(currentClient == null || currentClient.getClientType() != ClientInfo.ClientType.ENTITY) {
            PromotionRepository promotionRepository = PromotionRepository.getInstance();
            String staticPromotion = promotionRepository.getPromoMessage();
            // The static promotion message, parsed as a number, takes precedence over any selected
            // promo code when referral is allowed and the partner is not linked. A parse failure
            // is logged and leaves 0.
            if (promotionRepository.isReferralAllowed() && !promotionRepository.isLinkedPartner() && !TextUtils.isEmpty(staticPromotion)) {
                try {
                    promotionSum = Double.parseDouble(staticPromotion);
                } catch (Exception e) {
                    AppLogger.getInstance().logException(e);
                }
            } else if (promotionRepository.isPromoAllowed()) {
                // The selected code is looked up by its string. A missing code, or a null or empty
                // value, leaves 0.
                String selectedPromocodeCode = promotionRepository.getSelectedPromoCode();
                PromoCode selectedPromo = promotionRepository.findPromoCode(selectedPromocodeCode);
                if (selectedPromo != null) {
                    String selectedPromoValue = selectedPromo.getValue();
                    if (selectedPromoValue != null) {
                        if (!selectedPromoValue.isEmpty()) {
                            try {
                                promotionSum = Double.parseDouble(selectedPromoValue);
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                    }
                }
            }
        }

        return promotionSum;
    }

    private boolean implicitCash() {
        // True when no payment method was chosen at all: no cashless, no bank card and no
        // automatic system.
        return !clientUseCashless && !clientUseBankCard && autoPaymentSystem == null;
    }

    private boolean useCardWithBonusMax(String cardId) {
        // This covers a chosen card whose whole total is paid by bonuses (bonusSum exactly equals
        // totalSum), so the card pays nothing but still counts as selected. cardId must be
        // non-null.
        return useBonus && !clientUseCashless && clientUseBankCard && bonusSum == totalSum && cardId.equals(selectedCardId) && (autoPaymentSystem == null || autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD);
    }

    /**
     * The bonus part and, when promo or referral is on, the promo part are each passed through
     * PaymentUtils.applyBonusLimit against maxDiscount and floored at 0. Their sum is capped by
     * maxDiscount and then by totalSum. Example: parts of 150 and 100, maxDiscount 200 and
     * totalSum 180 give min(min(250, 200), 180) = 180.
     */
    public double getDiscountForCurrentOrder() {

        //максимум скидки вообще
        double maxDiscount = Math.max(0, getBonusMax());

        //скидка с учётом применения бонусов
        double bonusDiscount = 0;
        // This uses useBonus(), not the field, so a per-client setting overrides the copied flag.
        if (useBonus()) {
            bonusDiscount += Math.max(0, PaymentUtils.applyBonusLimit(getBonusDiscount(), maxDiscount));
        }

        //чтобы итоговая скидка не превышала суммарный размер доступных бонусов
        double result = Math.min(Math.min(bonusDiscount + ((isUsePromo() || isUseRefCode()) ? Math.max(0, PaymentUtils.applyBonusLimit(getPromoDiscount(), maxDiscount)) : 0), maxDiscount), totalSum);

        return result;
    }


    public boolean isClientUseCashless() {
        return clientUseCashless;
    }

    @Override
    public void setBonusSum(double bonusSum) {
        // The amount and the current useBonus flag are stored in the per-client bonusOptions map,
        // with an entry created if there is none. With no client id the map is left alone, but the
        // field below is still updated.
        Integer clientId = getClientInfoId();
        if (clientId != null) {
            BonusOptions bonusOptions = this.bonusOptions.get(clientId);
            if (bonusOptions != null) {
                bonusOptions.useBonus = useBonus;
                bonusOptions.bonusSum = bonusSum;
            } else {
                BonusOptions newOptions = new BonusOptions();
                newOptions.useBonus = useBonus;
                newOptions.bonusSum = bonusSum;
                bonusOptions = newOptions;
            }
            this.bonusOptions.put(clientId, bonusOptions);
        }
        this.bonusSum = bonusSum;
    }

    @Override
    public void setUseBonus(boolean useBonus) {
        // The field is set first, so later reads of useBonus see the new value; the per-client
        // bonus options are then updated with it.
        this.useBonus = useBonus;
        setBonusOptionsParams(useBonus);
    }

    @Override
    public void setUseCard(String id) {
        // A null or empty id changes nothing. Otherwise the non-bonus amount is placed in cashSum
        // and cardSum is left at 0; validateOptions later moves totalSum minus bonusSum into
        // cardSum while the bank-card flag is set.
        if (id != null && !id.isEmpty()) {
            cashSum = getNoneEmptySum();
            cardSum = 0;
            cashlessSum = 0;

            this.clientUseCashless = false;
            this.clientUseBankCard = true;
            this.selectedCardId = id;
            this.autoPaymentSystem = OrdersHistoryItem.PaySystem.CARD;
        }
    }

    @Override
    public void setUseCash() {
        cashSum = getNoneEmptySum();
        cardSum = 0;
        cashlessSum = 0;

        this.clientUseBankCard = false;
        this.clientUseCashless = false;
        this.autoPaymentSystem = null;
        this.selectedCardId = null;
    }

    @Override
    public void setUseCashless() {
        // Every other bucket is zeroed, so useCashlessAndCash turns false after this call.
        cashlessSum = getNoneEmptySum();
        cardSum = 0;
        cashSum = 0;

        this.clientUseCashless = true;
        this.clientUseBankCard = false;
        this.autoPaymentSystem = null;
        this.selectedCardId = null;
    }

    @Override
    public void setUseQR() {
        // QR reuses the bank-card flag with no card id. validateOptions treats QR as the exception
        // and fills cashSum instead of cardSum.
        cashSum = getNoneEmptySum();
        cardSum = 0;
        cashlessSum = 0;

        this.clientUseCashless = false;
        this.clientUseBankCard = true;
        this.selectedCardId = null;
        this.autoPaymentSystem = OrdersHistoryItem.PaySystem.QR;
    }

    @Override
    public void setUseSber(String selectedCardId) {
        // This does the same as setUseCard, but marks the automatic system as SBER_PAY. A null or
        // empty id is ignored.
        if (selectedCardId != null && !selectedCardId.isEmpty()) {
            cashSum = getNoneEmptySum();
            cardSum = 0;
            cashlessSum = 0;

            this.clientUseCashless = false;
            this.clientUseBankCard = true;
            this.selectedCardId = selectedCardId;
            this.autoPaymentSystem = OrdersHistoryItem.PaySystem.SBER_PAY;
        }
    }

    @Override
    public String toString() {
        return "PaymentOptionsForEdit{" +
                ", totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", cardSum=" + cardSum +
                ", bonusSum=" + bonusSum +
                ", useBonus=" + useBonus +
                ", useBonusMax=" + useBonusMax +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", autoPaymentSystem=" + autoPaymentSystem +
                "selectedCardId='" + selectedCardId + "'"+
                "}";
    }

    @Override
    public boolean useBonus() {
        // A non-null value stored for the client takes precedence over the instance field.
        Boolean fromBonusOptions = getUseBonusFromBonusOptions();
        return fromBonusOptions != null ? fromBonusOptions : useBonus;
    }

    @Override
    public boolean useCard(String id) {
        boolean result = false;

        // The id must be non-null. The card counts as used only when it is the selected card and
        // the system is unset, CARD, SBER_PAY or SBP_PAY; QR never qualifies.
        if (clientUseBankCard && id.equals(selectedCardId) && (autoPaymentSystem == null || autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD || autoPaymentSystem == OrdersHistoryItem.PaySystem.SBER_PAY || autoPaymentSystem == OrdersHistoryItem.PaySystem.SBP_PAY)) {
            result = true;
        } else if(useCardWithBonusMax(id)){
            result = true;
        }

        return result;
    }

    @Override
    public boolean useCash() {
        //в двух случаях платим только наличными: когда так указано явно либо когда 0 оставшийся к оплате/доплате
        return !clientUseCashless && !clientUseBankCard && (autoPaymentSystem == null) && ((cashSum > 0) || (cashSum + bonusSum == totalSum) || implicitCash());
    }

    @Override
    public boolean useCashless() {
        //аналогично, в двух случаях платим только безналичными: когда так указано явно либо когда 0 оставшийся к оплате/доплате
        return clientUseCashless && !clientUseBankCard && (autoPaymentSystem == null) && ((cashlessSum > 0) || (cashlessSum + bonusSum == totalSum) || clientUseCashless);
    }

    @Override
    public boolean useCashlessAndCash() {
        // The parts must match the total exactly in double arithmetic: 300 cash plus 150 cashless
        // plus 50 bonus against a total of 500 qualifies.
        return cashSum > 0 && cashlessSum > 0 && (cashSum + cashlessSum + bonusSum == totalSum) && (autoPaymentSystem == null);
    }

    @Override
    public boolean useQR() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.QR;
    }

    /**
     * Only the bucket of the active method is recomputed: with totalSum 500 and bonusSum 120, a
     * card option gets cardSum 380. The other buckets keep their values.
     */
    public void validateOptions() {
        if (clientUseBankCard) {
            if (autoPaymentSystem != OrdersHistoryItem.PaySystem.QR) {
                cardSum = totalSum - bonusSum;
            } else {
                cashSum = totalSum - bonusSum;
            }
        } else if (clientUseCashless) {
            cashlessSum = totalSum - bonusSum;
        } else {
            cashSum = totalSum - bonusSum;
        }
    }
}
