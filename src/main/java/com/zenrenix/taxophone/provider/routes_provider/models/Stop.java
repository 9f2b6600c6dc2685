/*
 * Gson model of one route stop with read-only getters; the id, name and position come from the
 * JSON keys shown, and @Keep stops shrinking from renaming the fields Gson fills by reflection.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A route stop from the "route_stops" answer; routes refer to it by stop_id.
 */
@Keep
public class Stop {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A stop sent without a position has 0, 0.
     */
    public boolean withCoordinates() {
        // Only the exact pair 0, 0 counts as missing, so a stop with latitude 0 and longitude 30
        // still has coordinates.
        return latitude != 0 || longitude != 0;
    }
}
