/*
 * Gson model of a tips payment response, shaped like Refill but with attributes typed as
 * TipsAttributes. TipsTransaction reads its id, type, attributes and meta.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Tips {

    @SerializedName("attributes")
    private TipsAttributes attributes;

    @SerializedName("meta")
    private Meta meta;

    @SerializedName("id")
    private String paymentId;

    @SerializedName("type")
    private String type;

    public TipsAttributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getType() {
        return type;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
