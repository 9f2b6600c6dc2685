/*
 * Holds the details of one past order: client and crew identifiers, driver and partner text, the
 * abort reason, feedback, fiscal operations, requirement states, payment options and a contact
 * phone. It is a plain mutable bean with a getter and a setter for each field and no validation,
 * so any field can be null or zero. Because it implements Serializable, serializing it succeeds
 * only if the nested feedback, fiscal-operation, requirement and payment objects are serializable
 * as well.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

import java.io.Serializable;
import java.util.List;

/**
 * Keeps the class and its members from being removed or renamed by code shrinking, so the field
 * and method names stay as written here.
 */
@Keep
public class OrderDetails implements Serializable {
    private String abortReason;
    /**
     * The int identifiers default to 0 until their setters are called, so 0 cannot be told apart
     * from a value that was never set.
     */
    private int clientId;
    private String clientName;
    private String clientType;
    private int crewGroupId;
    private int crewId;
    private int driverId;
    private String driverInfo;
    private Feedback feedback;
    /**
     * Both lists may be null, and their getters return the stored list itself, so a caller that
     * changes the returned list changes this object.
     */
    private List<FiscalOperation> fiscalOperations;
    private String partnerInfo;
    /**
     * Holds the amounts, trip time and distance, and the payment type that was derived when that
     * object was built.
     */
    private OrderHistoryPaymentOptions paymentOptions;
    private String phone;
    private List<RequirementState> requirements;

    public String getAbortReason() {
        return abortReason;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public String getPhone() {
        return phone;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    /**
     * Returns true only for a non-null, non-empty phone; a string of blanks such as " " still
     * counts as present because isEmpty ignores content.
     */
    public boolean phoneExists() {
        return phone != null && !phone.isEmpty();
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setFiscalOperations(List<FiscalOperation> fiscalOperations) {
        this.fiscalOperations = fiscalOperations;
    }

    public void setPartnerInfo(String partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public void setPaymentOptions(OrderHistoryPaymentOptions paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    /**
     * Null or "" is accepted here, and phoneExists then returns false.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }
}
