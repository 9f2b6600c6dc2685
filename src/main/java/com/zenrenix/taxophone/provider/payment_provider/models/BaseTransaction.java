/*
 * Subclasses supply getStatus. The protected helpers turn the gate's string fields into a Status
 * or a number, and return UNKNOWN or 0 instead of throwing on unexpected text.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * Common part of the payment gate's balance refill and tips transactions: the state they are in
 * and the parsing of the gate's string attributes.
 */
@Keep
public abstract class BaseTransaction {

    public enum Status {
        SUCCESS,
        FAILED,
        CANCELLED,
        WAITING_CONFIRM,
        UNKNOWN
    }

    public abstract Status getStatus();

    /**
     * "success", "failed", "cancelled", "waiting_confirm"; anything else (a payment still
     * pending) is UNKNOWN.
     */
    protected Status getFromString(String status) {
        if (status == null) return Status.UNKNOWN;
        // The match is case-sensitive, so "SUCCESS" gives UNKNOWN.
        switch (status) {
            case "success":
                return Status.SUCCESS;
            case "failed":
                return Status.FAILED;
            case "cancelled":
                return Status.CANCELLED;
            case "waiting_confirm":
                return Status.WAITING_CONFIRM;
            default:
                return Status.UNKNOWN;
        }
    }

    /**
     * The gate sends numbers as text; text that is not a number gives 0.
     */
    protected double getDoubleFromString(String value) {
        try {
            // For example, "12.50" gives 12.5 and "abc" gives 0. A null value throws
            // NullPointerException here, which is also caught and gives 0.
            return Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    protected long getLongFromString(String value) {
        try {
            // Only an optional sign and digits parse, so "1e3" and null both give 0.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected int getIntFromString(String value) {
        // A number outside the int range, such as "3000000000", also gives 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
