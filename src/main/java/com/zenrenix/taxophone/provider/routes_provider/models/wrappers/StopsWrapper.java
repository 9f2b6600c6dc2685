/*
 * Top-level shape of the stops file: a stops list of Stop objects plus the version inherited from
 * BaseWrapper.
 */
package com.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;

import java.util.List;

@Keep
public class StopsWrapper extends BaseWrapper {
    @SerializedName(value = "stops")
    private final List<Stop> stops;

    public StopsWrapper(List<Stop> stops) {
        this.stops = stops;
    }

    public List<Stop> getStops() {
        return stops;
    }
}
