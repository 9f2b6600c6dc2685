/*
 * Top-level shape of the routes file. The JSON key trips, and this class's field, hold Route
 * objects, while BaseWrapper supplies the version.
 */
package com.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.util.List;

@Keep
public final class RouteWrapper extends BaseWrapper {
    @SerializedName("trips")
    private final List<Route> trips;

    public RouteWrapper(List<Route> trips) {
        this.trips = trips;
    }

    public List<Route> getTrips() {
        return trips;
    }
}
