/*
 * Request body that pairs an order with the crew to assign to it.
 */
package com.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SetCrewRequest {

    @SerializedName("order_id")
    public int orderId;

    @SerializedName("crew_id")
    public int crewId;

    /**
     * Gson skips transient fields, so the token stays out of the JSON body.
     */
    public transient String authToken;
}
