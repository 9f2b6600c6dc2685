/*
 * Builds a flat tips transaction from a Tips response. It copies the id and type, then uses
 * BaseTransaction helpers to convert the attribute strings into numbers and a status, and parses
 * the created time into a Calendar. The meta confirmation values are copied as well. A null Tips,
 * or missing attributes or meta, leaves the matching fields at their defaults: null, 0 or false.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.Calendar;

import app.util3.DateUtils2;

@Keep
public class TipsTransaction extends BaseTransaction {

    private String type;

    private String paymentId;

    private double amount;

    private double fee;

    private String cardId;

    private String currency;

    private String description;

    /**
     * The status holds the BaseTransaction.Status converted from the attribute string, and
     * getStatus returns it as the override.
     */
    private BaseTransaction.Status status;

    private String failedReason;

    private Calendar created;

    private String finished;

    private String paymentAggregator;

    private long orderId;

    private boolean isHold;

    private int initiatorId;

    private String confirmation;

    private String confirmationPath;

    public TipsTransaction(Tips tips) {
        if (tips != null) {
            paymentId = tips.getPaymentId();
            type = tips.getType();
            TipsAttributes attributes = tips.getAttributes();

            if (attributes != null) {
                cardId = attributes.getCardId();
                amount = getDoubleFromString(attributes.getAmount());
                // The fee is read from the commission attribute.
                fee = getDoubleFromString(attributes.getCommission());
                currency = attributes.getCurrency();
                description = attributes.getDescription();
                status = getFromString(attributes.getStatus());
                failedReason = attributes.getFailedReason();
                // Only the created time is parsed into a Calendar; finished stays a raw string.
                created = DateUtils2.parseIsoDateTime(attributes.getCreated());
                finished = attributes.getFinished();
                paymentAggregator = attributes.getPaymentAggregator();
                // Both ids arrive as strings and are converted, the order id to a long and the
                // initiator id to an int.
                orderId = getLongFromString(attributes.getOrderId());
                isHold = attributes.isHold();
                initiatorId = getIntFromString(attributes.getInitiatorId());
            }

            Meta meta = tips.getMeta();
            // Without a meta block, the confirmation and its path stay null.
            if (meta != null){
                confirmation = meta.getConfirmation();
                confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public double getAmount() {
        return amount;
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
    public BaseTransaction.Status getStatus() {
        return status;
    }
}
