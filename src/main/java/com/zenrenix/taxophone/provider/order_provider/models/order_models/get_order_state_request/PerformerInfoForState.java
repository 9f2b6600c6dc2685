/*
 * Carries the taxi service name and phone from an order-state response, with Gson filling both
 * strings and setters allowing overwrite; either may be null.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class PerformerInfoForState {

    @SerializedName("taxi_name")
    private String taxiName;

    @SerializedName("taxi_phone")
    private String taxiPhone;

    public String getTaxiPhone() {
        return taxiPhone;
    }

    public String getTaxiName() {
        return taxiName;
    }

    public void setTaxiName(String taxiName) {
        this.taxiName = taxiName;
    }
    public void setTaxiPhone(String taxiPhone) {
        this.taxiPhone = taxiPhone;
    }
}
