/*
 * Gson model of a crew's track reply: ids, route, state and the coords list of KeyPoint.
 * CrewInfo(CrewTracksResponse) turns it into a positioned crew with a trimmed track.
 */
package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class CrewTracksResponse {

    @SerializedName(value = "crew_id")
    private int crewId;

    @SerializedName(value = "driver_id")
    private int driverId;

    /**
     * CrewInfo replaces a value of 0 with the default crew group.
     */
    @SerializedName(value = "crew_group_id")
    private int crewGroupId;

    @SerializedName(value = "route_id")
    private Integer routeId;

    @SerializedName(value = "route_number")
    private String routeNumber;

    @SerializedName(value = "state")
    private String state;

    @SerializedName(value = "car_id")
    private int carId;

    /**
     * CrewInfo treats this list as oldest first: it takes the last point as the current position,
     * then reverses the list in place while trimming it.
     */
    @SerializedName(value = "coords")
    private List<KeyPoint> crewKeyPoints;

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public String getState() {
        return state;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /**
     * Returns the stored list itself, so after CrewInfo reverses it in place, this getter returns
     * the points newest first.
     */
    public List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }

    public void setCrewKeyPoints(List<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

}
