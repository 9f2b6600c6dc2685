/*
 * Builds the JSON body for an order's payment details and posts it through ApiClient with the
 * current access token. The body combines the caller's bonus, cash, cashless and bank-card amounts
 * with the shared PaymentManager options and the active order from OrderController. Those
 * singletons must therefore hold the current order and options before sendPayment is called.
 * buildPaymentBody produces the flags, the sums and an auto_payment block. sendPayment returns
 * normally only when the HTTP call succeeds and its body carries code 0, and it throws IOException
 * in every other case.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import appstate.PaymentManager;

import auth.AuthProvider;

import app.log.AppLogger;

import app.order.OrderController;

import api.ApiClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.io.IOException;

import retrofit2.Response;

abstract public class PaymentRequestSender {
    /**
     * The three flags are set first because the sum branches below read client_use_bonus back from
     * the body. For example, with totalSum 500 and bonusSum 500, client_use_bonus is true, so a
     * non-final card payment sets neither cash_sum nor bank_card_sum.
     */
    private static JsonObject buildPaymentBody(double bonusSum, double cashSum, double cashlessSum, double bankCardSum, boolean isFinal, boolean canSendGpayAuto) {
        JsonObject body = new JsonObject();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        final double totalSum = paymentManager.getTotalSum();

        // Without an active order the request still goes out, with order_id 0.
        body.addProperty("order_id", order != null ? order.getOrderId() : 0L);

        // Bonus and total are compared with exact double equality, so a bonus of 499.999 against a
        // total of 500 does not count as full bonus coverage.
        body.addProperty("cashless", paymentOptions.isCashlessSumChanged()
                || cashlessSum > 0
                || (paymentOptions.useCashless()
                && bonusSum == totalSum));
        body.addProperty("client_use_bonus", (bonusSum == totalSum && totalSum > 0) ||
                (paymentOptions.useBonus() && bonusSum == 0) ||
                paymentOptions.isUseBonusMax());

        body.addProperty("client_use_bank_card",
                paymentOptions.useQR() ||
                        (paymentOptions.isCardSumChanged() && bankCardSum > 0) ||
                        (paymentOptions.isClientUseBankCard() &&
                                paymentOptions.isNoAutoPaymentSystem() &&
                                (bankCardSum > 0 || bonusSum == totalSum)) ||
                        (paymentOptions.isClientUseBankCard() && paymentOptions.isNoAutoPaymentSystem() && cashSum > 0 && !isFinal) ||
                        paymentOptions.useCard());
        // In these modes a non-final request sends the larger of cash and card as cash_sum with a
        // zero card sum; for example, cash 200 and card 300 give cash_sum 300. A final request
        // sends only the card sum.
        if (paymentOptions.useCard() || paymentOptions.useGooglePay() || paymentOptions.useQR() || paymentOptions.useSberPay() || paymentOptions.useSbpPay()) {
            if (!isFinal) {
                if (!(boolean) body.get("client_use_bonus").getAsBoolean()) {
                    body.addProperty("cash_sum", Math.max(cashSum, bankCardSum));
                    body.addProperty("bank_card_sum", 0.);
                }
            } else {
                body.addProperty("cash_sum", 0.);
                body.addProperty("bank_card_sum", bankCardSum);
            }
        } else {
            // A final, partly-card payment that also has cash sends both sums as given.
            if (isFinal && paymentOptions.getTotalSum() > bankCardSum && paymentOptions.isClientUseBankCard() && cashSum > 0) {
                body.addProperty("cash_sum", cashSum);
                body.addProperty("bank_card_sum", bankCardSum);
            } else {
                if (!(boolean) body.get("client_use_bonus").getAsBoolean()) {
                    final boolean useCashless = cashlessSum > 0;
                    // Example with total 500, cashless 200 and bonus 100: the bonus differs from
                    // 500 - 200 = 300, so cash_sum becomes 300 rather than cashSum.
                    if (useCashless && paymentOptions.getTotalSum() != cashlessSum && bonusSum != paymentOptions.getTotalSum() - cashlessSum)
                        body.addProperty("cash_sum", paymentOptions.getTotalSum() - cashlessSum);
                    else
                        body.addProperty("cash_sum", cashSum);
                    body.addProperty("bank_card_sum", 0.);
                }
            }
        }

        // One object is shared by the Google Pay block and the chain below, so the chain can
        // overwrite the pay_system set there.
        final JsonObject autoPayment = new JsonObject();
        String cardId;

        // This block may attach auto_payment early, but the same object is filled further below
        // and attached again, so a later non-blank pay_system value wins.
        if (paymentOptions.useGooglePay() && (canSendGpayAuto || !paymentManager.isGpayConfirmationRequired())) {
            autoPayment.addProperty("pay_system", "gpay");
            autoPayment.addProperty("card_id", "");
            body.add("auto_payment", autoPayment);
        }

        if (paymentOptions.useSbpPay()) {
            autoPayment.addProperty("pay_system", "sbp");
            cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isSbpConfirmationRequired()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.useSberPay()) {
            autoPayment.addProperty("pay_system", "sber_pay");
            cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isSberPayOnly()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.isSbpPaymentSystem()) {
            autoPayment.addProperty("pay_system", "sbp");
            cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isSberPayOnly()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (!paymentOptions.useCard()) {
            // A pay_system set earlier by the Google Pay block is kept here; otherwise it is
            // blank. The card_id is always cleared.
            if (paymentOptions.useQR())
                autoPayment.addProperty("pay_system", "qr");
            else if (!autoPayment.has("pay_system"))
                autoPayment.addProperty("pay_system", "");
            autoPayment.addProperty("card_id", "");
        } else {
            autoPayment.addProperty("pay_system", "card");
            cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && paymentManager.isBankCardUsed()) {
                autoPayment.addProperty("card_id", cardId);
            }
        }

        body.add("auto_payment", autoPayment);

        // In a final request cash_sum is replaced only when cashSum is positive, and bonus_sum is
        // always sent. In a non-final request bonus_sum is left out when use-bonus-max is on.
        if (isFinal) {
            body.addProperty("cashless_sum", cashlessSum);
            if (cashSum > 0) {
                body.addProperty("cash_sum", cashSum);
            }
            body.addProperty("bonus_sum", bonusSum);
        } else if (!(boolean) body.get("client_use_bonus").getAsBoolean()) {
            body.addProperty("cashless_sum", cashlessSum);
            if (!paymentOptions.isUseBonusMax()) {
                body.addProperty("bonus_sum", bonusSum);
            }
        } else if (bonusSum > 0) {
            if (!paymentOptions.isUseBonusMax()) {
                body.addProperty("bonus_sum", bonusSum);
            }
        }
        body.addProperty("is_final", isFinal);
        return body;
    }

    /**
     * Throws IOException when the response is null or unsuccessful, when the body is empty, or
     * when the code is non-zero.
     */
    public static void sendPayment(double bonusSum, double cashSum, double cashlessSum, double bankCardSum, boolean isFinal, boolean canSendGpayAuto) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        final JsonObject jsonBody = buildPaymentBody(bonusSum, cashSum, cashlessSum, bankCardSum, isFinal, canSendGpayAuto);

        Response<JsonObject> response = ApiClient.getInstance().setOrderPaymentDetails(authToken, jsonBody);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject object = response.body();
                if (object != null) {
                    JsonElement jCode = object.get("code");
                    // If the code cannot be read as an int, a JsonParseException or
                    // IllegalStateException is logged and control falls through to the final
                    // IOException.
                    int code = jCode.getAsInt();
                    if (code != 0) {
                        // The non-zero server code becomes the exception message, so callers can
                        // read it back with getMessage().
                        throw new IOException(String.valueOf(code));
                    }
                    return;
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }
}
