/*
 * Gson target for one entry of data.road_events. The SerializedName keys map the JSON fields, and
 * both times stay as strings until RoadEvent parses them.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RoadEventResponse {
    /**
     * Only the numeric type id arrives here; RoadEvent resolves it to a RoadEventType through
     * VelvaDexRepository.
     */
    @SerializedName("road_event_type_id")
    private long typeId;
    @SerializedName("id")
    private long id;
    @SerializedName("comment")
    private String comment;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("finish_time")
    private String finishTime;

    public String getComment() {
        return comment;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getTypeId() {
        return typeId;
    }
}
