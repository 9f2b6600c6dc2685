/*
 * Gson model of one crew. The SerializedName keys map the server's snake_case fields, and Keep
 * stops the shrinker from renaming the fields, since renaming would break that mapping. A missing
 * numeric field stays 0 and a missing state stays null.
 */
package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One crew of a crews answer: who it is, its state and where it is.
 */
@Keep
public class CrewInfoResponse {
    @SerializedName(value = "crew_id")
    private int crewId;

    @SerializedName(value = "driver_id")
    private int driverId;

    @SerializedName(value = "state")
    private String state;

    @SerializedName(value = "lat")
    private double lat;

    @SerializedName(value = "lon")
    private double lon;

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getState() {
        return state;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
