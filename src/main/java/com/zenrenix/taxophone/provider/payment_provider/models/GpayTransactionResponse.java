/*
 * Gson model of a JSON object with top-level id and type fields and a nested attributes object
 * that holds the transaction values. The package-private getters pass the nested object to static
 * accessors on the inner Attributes class, which read its fields. GpayTransaction's constructor in
 * the same package uses these getters to build its flat copy. Every attribute, including the
 * amount, stays a string here. setId is the only public member.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GpayTransactionResponse {
    @SerializedName("attributes")
    private Attributes attributes;

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    /**
     * These forwarders hand attributes to the static helpers with no null check, so they rely on
     * the JSON containing an attributes object.
     */
    String getAmount() { return Attributes.getAmount(attributes); }

    String getCardId() { return Attributes.getCardId(attributes); }

    String getCommission() { return Attributes.getCommission(attributes);}

    String getCreated() { return Attributes.getCreated(attributes); }

    String getCurrency() { return Attributes.getCurrency(attributes); }

    String getDescription() { return Attributes.getDescription(attributes); }

    String getFinished() { return Attributes.getFinished(attributes); }

    /**
     * Unlike the other getters, the id is read from the top level of the response, not from
     * attributes.
     */
    String getId() { return id; }

    String getPaymentSystems() { return Attributes.getPaymentSystems(attributes); }

    String getStatus() { return Attributes.getStatus(attributes); }

    public void setId(String newId) { id = newId; }

    @Keep
    private class Attributes {
        @SerializedName("amount")
        private String amount;
        @SerializedName("card_id")
        private String cardId;
        /**
         * The JSON key is spelled "comission" and differs from the field name, so renaming the
         * field must keep this annotation value unchanged.
         */
        @SerializedName("comission")
        private String commission;
        @SerializedName("created")
        private String created;
        @SerializedName("currency")
        private String currency;
        @SerializedName("description")
        private String description;
        @SerializedName("finished")
        private String finished;
        /**
         * The payment_systems value is kept as a single string, not parsed into a list.
         */
        @SerializedName("payment_systems")
        private String paymentSystems;
        @SerializedName("status")
        private String status;

        static String getAmount(Attributes attributes) { return attributes.amount; }

        static String getCardId(Attributes attributes) { return attributes.cardId; }

        static String getCommission(Attributes attributes) { return attributes.commission;}

        static String getCreated(Attributes attributes) { return attributes.created; }

        static String getCurrency(Attributes attributes) { return attributes.currency; }

        static String getDescription(Attributes attributes) { return attributes.description; }

        static String getFinished(Attributes attributes) { return attributes.finished; }

        static String getPaymentSystems(Attributes attributes) { return attributes.paymentSystems; }

        static String getStatus(Attributes attributes) { return attributes.status; }
    }
}
