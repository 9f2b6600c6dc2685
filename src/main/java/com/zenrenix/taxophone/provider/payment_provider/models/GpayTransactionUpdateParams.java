/*
 * Carries an order id, a payment id and an app id for updating a transaction. The constructor sets
 * all three, and the getters only read them back.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

@Keep
public class GpayTransactionUpdateParams {

    private String appId;
    private long orderId;
    private String paymentId;

    /**
     * The arguments come in the order orderId, paymentId, appId, which differs from the order the
     * fields are declared.
     */
    public GpayTransactionUpdateParams(long orderId, String paymentId, String appId) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
