/*
 * Holds the state of one card payment, keyed by a status string, and answers status questions
 * through predicates. The status constants fall into two groups: in-flight or finished states that
 * block a new transaction, and the rest. getFake marks a placeholder with its own status that
 * isFake recognizes. Each predicate returns false when status is null.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class CardPayment {
    private static final String NOT_EXIST = "not_exist";
    private static final String CREATED_STATUS = "created";
    private static final String PENDING_STATUS = "pending";
    /**
     * FAILED_STATUS and SUCCESS_STATUS have package access, so other classes in this package can
     * compare against them.
     */
    static final String FAILED_STATUS = "failed";
    private static final String CANCELLED_STATUS = "cancelled";
    public static final String WAITING_CONFIRM_STATUS = "waiting_confirm";
    private static final String WAITING_ORDER_END_STATUS = "waiting_order_end";
    private static final String HOLDED_STATUS = "holded";
    static final String SUCCESS_STATUS = "success";
    public static final String CONFIRMATION_WEB = "web_form";
    public static final String CONFIRMATION_AMOUNT = "amount";
    private String amount;
    private String cardId;
    private String commission;
    private String confirmation;
    private String confirmationPath;
    private String created;
    private String currency;
    private String description;
    private String failedReason;
    private String finished;
    private String orderId;
    private String paymentId;
    private String status;

    /**
     * Every field except status stays null, and isFake detects this placeholder.
     */
    public static CardPayment getFake() {
        CardPayment payment = new CardPayment();
        payment.status = NOT_EXIST;
        return payment;
    }

    /**
     * Allows a new transaction for failed, cancelled, not_exist or any unlisted status, and
     * refuses for null. For example, "failed" returns true, while "holded" returns false.
     */
    public boolean canInitiateTransaction() {
        return status != null && !status.equals(CREATED_STATUS) && !status.equals(PENDING_STATUS) &&
            !status.equals(WAITING_CONFIRM_STATUS) && !status.equals(WAITING_ORDER_END_STATUS) && !status.equals(HOLDED_STATUS) &&
            !status.equals(SUCCESS_STATUS);
    }

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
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

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCreated() {
        return status != null && status.equals(CREATED_STATUS);
    }

    public boolean isFailed() {
        return status != null && status.equals(FAILED_STATUS);
    }

    public boolean isFake() {
        return status != null && status.equals(NOT_EXIST);
    }

    public boolean isPending() {
        return status != null && status.equals(PENDING_STATUS);
    }

    public boolean isSuccessful() {
        return status != null && status.equals(SUCCESS_STATUS);
    }

    /**
     * Only created and pending count as in progress; waiting_confirm and holded do not.
     */
    public boolean isTransactionInProgress() {
        return status != null && (status.equals(CREATED_STATUS) || status.equals(PENDING_STATUS));
    }

    public boolean isWaitingConfirmation() {
        return status != null && status.equals(WAITING_CONFIRM_STATUS);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A null or empty field prints as "null". Only order id, status, amount, commission and
     * currency are included.
     */
    @Override
    public String toString() {
        return "CardPayment: "
            + "orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null")
            + ", status = " + (!TextUtils.isEmpty(status) ? status : "null")
            + ", amount = " + (!TextUtils.isEmpty(amount) ? amount : "null")
            + ", commission = " + (!TextUtils.isEmpty(commission) ? commission : "null")
            + ", currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
