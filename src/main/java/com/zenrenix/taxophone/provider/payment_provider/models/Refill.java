/*
 * Gson model of a refill payment response. The id maps to paymentId, next to type, the package's
 * Attributes type and a Meta block. setMeta can replace the confirmation data after parsing.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Refill {
    @SerializedName("attributes")
    private Attributes attributes;

    @SerializedName("meta")
    private Meta meta;

    @SerializedName("id")
    private String paymentId;

    @SerializedName("type")
    private String type;

    public Attributes getAttributes() {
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
