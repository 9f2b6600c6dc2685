/*
 * Holds the inputs for creating a transaction: amount, key, contact data, pay token, payment
 * system, currency, app id and order id. Every field is final except paymentSystem, which
 * setPaymentSystem can replace after construction. The getters return the stored values, except
 * the email getter, which turns an empty email into null.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class GpayTransactionCreationParams {

    private final double sum;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    /**
     * This is the only non-final field, so the payment system is the one value that can change
     * after the object is built.
     */
    private String paymentSystem;
    private final String currency;
    private final String appId;
    /**
     * The order id is a boxed Long, so it can be null when there is no order.
     */
    private final Long orderId;


    /**
     * The argument order must match the field list exactly, because several neighbouring
     * parameters share the type String and a swap would not be caught by the compiler.
     */
    public GpayTransactionCreationParams(double sum,
                                         String vtmKey,
                                         String phone,
                                         String email,
                                         String payToken,
                                         String paymentSystem,
                                         String currency,
                                         String appId,
                                         Long orderId
    ) {
        this.sum = sum;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.appId = appId;
        this.orderId = orderId;
    }

    public String getAppId() {
        return appId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmail() {
        // TextUtils.isEmpty is true for null and for "", so both come back as null. A blank string
        // such as " " has length 1 and is returned unchanged.
        return !TextUtils.isEmpty(email) ? email : null;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getPhone() {
        return phone;
    }

    public double getSum() {
        return sum;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
