/*
 * Holds the order and crew identifiers that are sent as order_id and crew_id, with a check that
 * both are set.
 */
package com.zenrenix.taxophone.provider.order_provider.models.auction;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AuctionRequestParam {
    @SerializedName("order_id")
    public long orderId;
    @SerializedName("crew_id")
    public long crewId;

    public AuctionRequestParam(long orderId, long crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    /**
     * Zero in either ID counts as unset, so the pair is rejected.
     */
    public boolean isValid(){
        if(orderId == 0 || crewId == 0) return false;
        return true;
    }
}
