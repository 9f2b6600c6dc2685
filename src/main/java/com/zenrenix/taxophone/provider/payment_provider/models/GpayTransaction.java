/*
 * Flattens a GpayTransactionResponse into one object: the id comes from the response's top level
 * and the other values from its nested attributes. The amount arrives as text and is parsed to a
 * double. Gson maps only the five annotated fields to JSON. The transient fields are still filled
 * from the response but Gson skips them when reading and writing.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GpayTransaction {
    /**
     * Shared instance built with the private constructor, so the amount is 0 and every string is
     * null; it has the same state as a transaction built from a null response.
     */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("amount")
    private double amount;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("comission")
    private String commission;
    @SerializedName("currency")
    private String currency;
    @SerializedName("id")
    private String id;

    /**
     * The transient modifier makes Gson skip these five fields in both directions, so they hold
     * values only when the object is built from a response.
     */
    private transient String created;
    private transient String description;
    private transient String finished;
    private transient String paymentSystems;
    private transient String status;

    private GpayTransaction() {}

    public GpayTransaction(GpayTransactionResponse response) {
        // A null response leaves every field at its default, which matches EMPTY_TRAN.
        if (response == null) return;

        id = response.getId();
        cardId = response.getCardId();

        try {
            // The amount comes as a string, so "12.50" becomes 12.5. A non-numeric string throws
            // NumberFormatException and a null string throws NullPointerException; both are
            // caught, and the amount stays 0.
            amount = Double.parseDouble(response.getAmount());
        } catch (NumberFormatException | NullPointerException ignored) {}

        commission = response.getCommission();
        currency = response.getCurrency();
        description = response.getDescription();
        status = response.getStatus();
        created = response.getCreated();
        finished = response.getFinished();
        paymentSystems = response.getPaymentSystems();
    }

    public double getAmount() { return amount; }
    public String getCardId() { return cardId; }
    public String getCommission() { return commission; }
    public String getCreated() { return created; }
    public String getCurrency() { return currency; }
    public String getDescription() { return description; }
    public String getFinished() { return finished; }
    public String getId() { return id; }
    public String getPaymentSystems() { return paymentSystems; }
    public String getStatus() { return status; }

    public void setId(String newId) { id = newId; }
}
