/*
 * Describes one route as Gson reads it: id, name, display index, color, an array of map positions,
 * stops for both directions, and its trips. All fields are final and are set only by the
 * constructor or by Gson. Getters return the stored arrays themselves.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class Route {
    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    private final String name;

    @SerializedName("view_index")
    private final int index;

    @SerializedName("color")
    private final String color;

    @SerializedName("coordinates")
    private final MapGeoPosition[] coordinates;

    @SerializedName("direct_way_stops")
    private final Stop[] directWayStops;

    @SerializedName("back_way_stops")
    private final Stop[] backWayStops;

    @SerializedName("trips")
    private final Trip[] trips;

    public Route(long id, String name, String color, int index, MapGeoPosition[] coordinates, Stop[] directWayStops, Stop[] backWayStops, Trip[] trips) {
        this.id = id;
        this.name = name;
        this.index = index;
        // Keeps color only when it starts with #, so #FF0000 stays and red becomes null. Gson
        // creates objects of a class with no no-argument constructor without running any
        // constructor, so colors read by LocalParser skip this check.
        this.color = (color != null && color.startsWith("#") ? color : null);
        this.coordinates = coordinates;
        this.directWayStops = directWayStops;
        this.backWayStops = backWayStops;
        this.trips = trips;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public String getColor() {
        return color;
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Trip[] getTrips() {
        return trips;
    }

    @Override
    public String toString() {
        // Prints only id and name, leaving out the arrays.
        return "Route{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
