/*
 * Adds the car, driver and crew ids needed when creating a bundle to a requested crew group, and
 * Gson serializes the inherited fields alongside them. CreateOrderBundleRequest sends 0 for all
 * three when a transport item has no crew info.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RequestedGroupForCreateBundle extends RequestedGroup{
    @SerializedName("car_id") public long carId;
    @SerializedName("driver_id") public int driverId;
    @SerializedName("crew_id") public int crewId;

    public RequestedGroupForCreateBundle(int groupId, String startTime, String finishTime, long carId, int driverId, int crewId) {
        super(groupId, startTime, finishTime);

        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
