/*
 * Pairs a stop with a time, for one point of a trip's direct or back way. The time is kept as the
 * text Gson read and is not parsed here.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RoutePoint {
    @SerializedName("stop")
    private final Stop stop;

    @SerializedName("time")
    private final String time;

    public RoutePoint(Stop stop, String time) {
        this.stop = stop;
        this.time = time;
    }

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
