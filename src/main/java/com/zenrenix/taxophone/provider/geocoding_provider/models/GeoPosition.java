/*
 * Stores a latitude/longitude pair with the time a geocoding request started, and converts the
 * pair to a GeoPoint2. Only the no-argument constructor stamps the start time from the system
 * clock. The coordinate constructor leaves it at 0, and the MapGeoPosition constructor copies it
 * from its source.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.geo.GeoPoint2;

@Keep
public class GeoPosition {

    private double latitude;
    private double longitude;
    private long geocodeStartTime;

    public GeoPosition() {
        this.geocodeStartTime = System.currentTimeMillis();
    }

    public GeoPoint2 convertToOsmGeoPoint() {
        return new GeoPoint2(getLatitude(), getLongitude());
    }

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPosition(MapGeoPosition mapGeoPosition) {
        latitude = mapGeoPosition.getLatitude();
        longitude = mapGeoPosition.getLongitude();
        geocodeStartTime = mapGeoPosition.getGeocodeStartTime();
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Both coordinates must be non-zero here. A point such as latitude 0 with longitude 30
     * therefore counts as having no coordinates.
     */
    public boolean withCoordinates() {
        return longitude != 0 && latitude != 0;
    }
}
