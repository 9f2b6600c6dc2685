/*
 * Gson model. id and name come from the server, customReason is serialized under its field name,
 * and selected is transient, so Gson neither writes nor reads it.
 */
package com.zenrenix.taxophone.provider.order_canceling_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A reason to cancel an order, from "order_cancel_reasons", or the client's own text (id 0,
 * customReason). The selection is the screen's state, not the server's.
 */
@Keep
public class OrderCancelReason {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    private String customReason;

    /**
     * Being transient, it is false on every freshly parsed reason.
     */
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomReason() {
        return customReason;
    }

    public void setCustomReason(String customReason) {
        this.customReason = customReason;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
