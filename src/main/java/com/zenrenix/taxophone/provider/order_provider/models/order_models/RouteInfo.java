/*
 * Gson model of route lookup results: a list of route suggestions plus the source and destination
 * stop IDs.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class RouteInfo {

    @SerializedName("routes")
    private List<RouteSuggest> routeSuggests;

    /**
     * This is a boxed Long, so a stop ID missing from the JSON stays null rather than 0.
     */
    @SerializedName("dest_route_stop_id")
    private Long destStopId;

    @SerializedName("source_route_stop_id")
    private Long sourceStopId;

    public Long getDestStopId() {
        return destStopId;
    }

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }
}
