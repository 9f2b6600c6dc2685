/*
 * Pairs a route with a boolean forward flag. Unlike the other models here, it has no
 * @SerializedName keys.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

@Keep
public class RouteTransportSuggest {
    private final Route route;

    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}
