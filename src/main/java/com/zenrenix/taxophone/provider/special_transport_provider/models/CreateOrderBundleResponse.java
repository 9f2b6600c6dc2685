/*
 * Gson target for the create-order-bundle answer; the result code comes from ResponseBase, and the
 * payload sits in a nested data object.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Ответ на запрос создание заказа
 */
@Keep
public class CreateOrderBundleResponse extends ResponseBase{
    @SerializedName("data")
    private Data data;

    @Keep
    private static class Data {
        @SerializedName("order_bundle_id")
        private int orderBundleId;
        @SerializedName("vehicles")
        List<VehicleItem> vehicles = new ArrayList<>();
        @SerializedName("nearest_available_time_iso8601")
        private String nearestAvailableTime;
    }

    /**
     * All three getters read data directly, so they require a response that carried a data object.
     */
    public String getNearestAvailableTime() {
        return data.nearestAvailableTime;
    }

    public int getOrderBundleId() {
        return data.orderBundleId;
    }

    public List<VehicleItem> getVehicles() {
        return this.data.vehicles;
    }
}
