/*
 * Gson model for one suggested route, holding its ID and the back_way flag.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RouteSuggest {

    @SerializedName("route_id")
    private long routeId;

    @SerializedName("back_way")
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}
