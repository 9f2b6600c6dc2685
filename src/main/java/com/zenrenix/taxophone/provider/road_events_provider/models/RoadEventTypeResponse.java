/*
 * Gson target for one entry of data.road_event_types. RoadEventType copies its fields and maps
 * icon to a drawable.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RoadEventTypeResponse {
    @SerializedName("icon")
    private int icon;
    @SerializedName("id")
    private long id;
    @SerializedName("duration")
    private int duration;
    @SerializedName("name")
    private String name;

    public int getDuration() {
        return duration;
    }

    public int getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
