/*
 * Holds one account operation parsed from JSON by Gson, with each field bound to a JSON key
 * through its SerializedName and exposed by read-only getters. The enums give the wire strings for
 * operation direction and purpose. Identity rests on the operation id alone, so items can be
 * deduplicated or looked up in hash-based collections.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Keep stops code shrinking from renaming or removing these members, so Gson's reflection still
 * matches the JSON keys.
 */
@Keep
public class AccountHistoryItem {

    @Keep
    public enum AccountKind {
        CASHLESS,
        BONUS,
    }

    @Keep
    public enum OperationType {
        @SerializedName("receipt")
        RECEIPT,
        @SerializedName("expense")
        EXPENSE,
    }

    @Keep
    public enum OperationKind {
        @SerializedName("order_payment")
        ORDER_PAYMENT,
        @SerializedName("order_extra_operations")
        ORDER_EXTRA_OPERATIONS,
        @SerializedName("referral")
        REFERRAL,
        @SerializedName("referrer")
        REFERRER,
        @SerializedName("promo_code")
        PROMO_CODE,
        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY,
        @SerializedName("replenish_balance")
        REPLENISH_BALANCE,
        @SerializedName("other")
        OTHER,
    }

    @SerializedName("id")
    protected int operationId;
    @SerializedName("create_time")
    protected String createTime;
    @SerializedName("sum")
    protected double sum;
    /**
     * Gson leaves this null when the key is absent or its string matches no constant; the same
     * holds for operationKind.
     */
    @SerializedName("oper_type")
    protected OperationType operationType;
    /**
     * Numeric fields missing from the JSON keep their default of 0, because Gson fills in an
     * instance made by the no-argument constructor.
     */
    @SerializedName("order_id")
    protected long orderId;
    @SerializedName("cancelled_oper_id")
    protected long cancelledOperId;
    @SerializedName("cancelled_by_oper_id")
    protected long cancelledByOperId;
    @SerializedName("kind")
    protected OperationKind operationKind;

    /**
     * Gson uses this constructor before setting fields reflectively.
     */
    public AccountHistoryItem() {
    }

    public AccountHistoryItem(int operationId, String createTime, double sum, OperationType operationType, long orderId, long cancelledOperId, long cancelledByOperId, OperationKind operationKind) {
        this.operationId = operationId;
        this.createTime = createTime;
        this.sum = sum;
        this.operationType = operationType;
        this.orderId = orderId;
        this.cancelledOperId = cancelledOperId;
        this.cancelledByOperId = cancelledByOperId;
        this.operationKind = operationKind;
    }

    public long getCancelledByOperId() {
        return cancelledByOperId;
    }

    public long getCancelledOperId() {
        return cancelledOperId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getOperationId() {
        return operationId;
    }

    public OperationKind getOperationKind() {
        return operationKind;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public long getOrderId() {
        return orderId;
    }

    public double getSum() {
        return sum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountHistoryItem that = (AccountHistoryItem) o;
        return operationId == that.operationId;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, so equal items always share a hash code.
        return Objects.hash(operationId);
    }

    @Override
    public String toString() {
        return "AccountHistoryItem{" +
                "operationId=" + operationId +
                ", operationType=" + operationType +
                ", operationKind=" + operationKind +
                '}';
    }
}
