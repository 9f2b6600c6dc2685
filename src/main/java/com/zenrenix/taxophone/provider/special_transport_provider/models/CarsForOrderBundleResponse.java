/*
 * Gson target for the available-vehicles answer, read by CarsForOrderBundle. The getters for the
 * nearest time and the vehicle list are package-private, so only classes in this package can reach
 * them.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение доступных машин для заказа
 */
@Keep
public class CarsForOrderBundleResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;
    @SerializedName("priority")
    private int priority;
    @SerializedName("duration")
    private int duration;
    @SerializedName("start_time_iso8601")
    private String startTimeFromTM;
    /**
     * Starts empty when the key is absent from the JSON, but an explicit JSON null still leaves
     * the field null.
     */
    @SerializedName("vehicles")
    private List<VehicleItem> vehicles = new ArrayList<>();
    /**
     * Defaults to true because Gson builds the object through its no-argument constructor, so a
     * response without this key allows manual selection.
     */
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode = true;
    @SerializedName("incorrect_data")
    private boolean incorrectData;
    @SerializedName("incorrect_data_message")
    private String incorrectDataMsg;

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    List<VehicleItem> getVehicles() {
        return vehicles;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }
}
