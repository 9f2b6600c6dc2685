/*
 * Carries what a user enters to create a road event. Gson serializes it under its SerializedName
 * keys into the request body, after createRequestJson has checked its type id and coordinates.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class RoadEventCreateRequest implements ICoordinated {
    @SerializedName("road_event_type_id")
    private long typeId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;

    /**
     * The no-argument form starts with type id -1, which isTypeSelected treats as no type chosen.
     */
    public RoadEventCreateRequest() {
        this.typeId = -1;
    }

    /**
     * Nothing is validated here; a type id of -1 counts as unselected and a coordinate of 0 as
     * missing.
     */
    public RoadEventCreateRequest(long typeId, double latitude, double longitude, String comment) {
        this.typeId = typeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public long getTypeId() {
        return typeId;
    }

    public boolean isTypeSelected() {
        return typeId != -1;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A null location sets both coordinates to 0, which makes withCoordinates return false.
     */
    public void setCoordinates(MapGeoPosition location) {
        latitude = location != null ? location.getLatitude() : 0;
        longitude = location != null ? location.getLongitude() : 0;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    @Override
    public String toString() {
        return "RoadEventCreateRequest{" +
                "typeId=" + typeId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", comment='" + comment + '\'' +
                '}';
    }

    /**
     * True only when both coordinates are non-zero; for example, lat 55.7 with lon 0 gives false.
     */
    @Override
    public boolean withCoordinates() {
        return (longitude != 0) && (latitude != 0);
    }
}
