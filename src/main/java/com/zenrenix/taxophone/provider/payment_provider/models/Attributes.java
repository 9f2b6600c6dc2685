/*
 * Gson model for the attributes of a payment record, with every value kept as the raw string from
 * the JSON. CashlessTransaction parses amount, commission and created into numbers and a date, so
 * those strings must stay in the formats its helpers accept.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Attributes {

    @SerializedName("amount")
    private String amount;

    @SerializedName("card_id")
    private String cardId;

    /**
     * The JSON key is spelled "comission", and getCommission returns whatever arrives under that
     * key.
     */
    @SerializedName("comission")
    private String commission;

    @SerializedName("created")
    private String created;

    @SerializedName("currency")
    private String currency;

    @SerializedName("description")
    private String description;

    @SerializedName("failed_reason")
    private String failedReason;

    @SerializedName("finished")
    private String finished;

    @SerializedName("payment_aggregator")
    private String paymentAggregator;

    @SerializedName("status")
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getPaymentAggregator() {
        return paymentAggregator;
    }

    public String getStatus() {
        return status;
    }
}
