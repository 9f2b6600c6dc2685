/*
 * Parameters for a Google Pay refill. The base transaction fields go to the superclass, and this
 * class adds an account id, a receiver id, the card sum and the Google Pay card info. All four are
 * fixed at construction.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

@Keep
public class GpayRefillTransactionParams extends GpayTransactionCreationParams {

    private final String accountId;

    private final int receiverId;

    private final PaymentOptions.GpayCardInfo gpayCardInfo;

    private final double cardSum;

    public GpayRefillTransactionParams(double sum, String vtmKey, String phone, String email,
                                       String payToken, String paymentSystem, String currency, String appId,
                                       CrewInfo crewInfo, ClientInfo clientInfo, double cardSum,
                                       PaymentOptions.GpayCardInfo gpayCardInfo, Long entryId) {
        super(sum, vtmKey, phone, email, payToken, paymentSystem, currency, appId, entryId);
        // A null crewInfo gives an empty account id, and a null clientInfo gives receiver id -1.
        // Callers can test for these values instead of null.
        accountId = crewInfo != null ? crewInfo.getPlatformCrewId() : "";
        receiverId = clientInfo != null ? clientInfo.getId() : -1;
        this.cardSum = cardSum;
        this.gpayCardInfo = gpayCardInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public double getCardSum() {
        return cardSum;
    }

    public PaymentOptions.GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public int getReceiverId() {
        return receiverId;
    }
}
