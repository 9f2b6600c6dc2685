/*
 * Adds the initiator id, hold flag and order id to the shared attributes. Both ids stay strings;
 * TipsTransaction converts them to numbers. A missing is_hold leaves false.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TipsAttributes extends Attributes {

    @SerializedName("initiator_id")
    private String initiatorId;

    @SerializedName("is_hold")
    private boolean isHold;

    @SerializedName("order_id")
    private String orderId;

    public String getInitiatorId() {
        return initiatorId;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isHold() {
        return isHold;
    }
}
