/*
 * Turns a Refill record into typed transaction fields. The id and type come straight from the
 * refill. Amounts, the fee, the status and the creation time are converted from the string
 * attributes. The confirmation data comes from the refill's meta block.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.Calendar;

import app.util3.DateUtils2;

@Keep
public class CashlessTransaction extends BaseTransaction {

    private String paymentId;

    private String type;

    private String cardId;

    private double amount;

    private double fee;

    private String currency;

    private String description;

    private Status status;

    private String failedReason;

    private Calendar created;

    private String finished;

    private String paymentAggregator;

    private String confirmation;

    private String confirmationPath;

    /**
     * A null refill, or a missing attributes or meta block, leaves the matching fields at null, or
     * at 0.0 for amount and fee, and the constructor does not throw.
     */
    public CashlessTransaction(Refill refill) {
        if (refill != null) {
            paymentId = refill.getPaymentId();
            type = refill.getType();
            Attributes attributes = refill.getAttributes();
            if (attributes != null) {
                cardId = attributes.getCardId();
                // The amount and commission strings go through the inherited getDoubleFromString,
                // which decides what an unparseable value becomes.
                amount = getDoubleFromString(attributes.getAmount());
                fee = getDoubleFromString(attributes.getCommission());
                currency = attributes.getCurrency();
                description = attributes.getDescription();
                status = getFromString(attributes.getStatus());
                failedReason = attributes.getFailedReason();
                // The creation time is parsed as an ISO date-time into a Calendar. The finish time
                // stays a raw string.
                created = DateUtils2.parseIsoDateTime(attributes.getCreated());
                finished = attributes.getFinished();
                paymentAggregator = attributes.getPaymentAggregator();
            }

            Meta meta = refill.getMeta();
            if (meta != null) {
                confirmation = meta.getConfirmation();
                confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return paymentId;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
