/*
 * Holds one latitude/longitude pair, filled from a device Location, a crew, an order address or
 * another position, and converts it to the point types of several map libraries. Equality is
 * rounded: equals compares both coordinates after rounding to PRECISION decimal places, and
 * approximatelyEquals tries equals first and then a second rounded comparison. The exact pair
 * 0.0/0.0 means "no coordinates" for withCoordinates, and the copy constructor, the crew fallback
 * and approximatelyEquals all depend on that. Gson's SerializedName maps the coordinates to the
 * JSON keys lat and lon.
 */
package com.zenrenix.taxophone.view.view.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.yandex.mapkit.geometry.Point;

import app.geo.GeoPoint2;

import java.io.Serializable;

import address.model.TitledBase;

import app.util3.NumberUtils;

/**
 * класс координат, которые сравниваются с округлением через {@link NumberUtils}
 * hashCode не переопределён, поэтому опасно класть этот класс в {@link java.util.Map} (или подобное) в качестве ключа
 */
@Keep
public class MapGeoPosition implements Serializable {

    // для сжатия точности при сравнении, до 6 знаков после запятой
    public static final int PRECISION = 6;

    /**
     * Gson reads and writes this as "lat", so renaming the field does not change the JSON key.
     */
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * Gson has no SerializedName for this field and uses the field name. Apart from Gson, only
     * setGeocodeStartTime changes it, and the copy constructor leaves it at 0.
     */
    private long geocodeStartTime;

    public MapGeoPosition() {
    }

    /**
     * Each converter below builds a new point object on every call and passes latitude first, so
     * changing this position later does not affect points already returned.
     */
    public GeoPoint2 getGeoPoint() {
        return new GeoPoint2(latitude, longitude);
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    /**
     * Uses the crew's head key point (what peek() returns) when it has coordinates, and otherwise
     * the crew's own coordinates. If neither has any, both fields stay 0.0 and withCoordinates()
     * reports false.
     */
    public MapGeoPosition(CrewInfo crewInfo) {
        if (!crewInfo.getCrewKeyPoints().isEmpty()) {
            KeyPoint keyPoint = crewInfo.getCrewKeyPoints().peek();
            if (keyPoint != null && keyPoint.withCoordinates()) {
                latitude = keyPoint.getLatitude();
                longitude = keyPoint.getLongitude();
            } else {
                setCoordByOldWay(crewInfo);
            }
        } else {
            setCoordByOldWay(crewInfo);
        }
    }

    public MapGeoPosition(AddressAfterCreating addressAfterCreating) {
        this.latitude = addressAfterCreating.getLatitude();
        this.longitude = addressAfterCreating.getLongitude();
    }

    public MapGeoPosition(AddressBeforeCreating addressBeforeCreating) {
        this.latitude = addressBeforeCreating.getLatitude();
        this.longitude = addressBeforeCreating.getLongitude();
    }

    public MapGeoPosition(TitledBase address) {
        throw null;
    }

    /**
     * Copies only the coordinates. A null source, or one at 0.0/0.0, leaves this position empty.
     */
    public MapGeoPosition(MapGeoPosition geoPosition) {
        if (geoPosition != null) {
            if (geoPosition.withCoordinates()) {
                this.latitude = geoPosition.latitude;
                this.longitude = geoPosition.longitude;
            }
        }
    }

    /**
     * Fallback for the crew constructor. It applies the crew's own latitude/longitude only when
     * the crew reports coordinates, so a crew without them changes nothing.
     */
    private void setCoordByOldWay(CrewInfo crewInfo) {
        if (crewInfo != null && crewInfo.withCoordinates()) {
            latitude = crewInfo.getLatitude();
            longitude = crewInfo.getLongitude();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public org.osmdroid.util.GeoPoint getOmsGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Point getPoint() {
        return new Point(latitude, longitude);
    }

    /**
     * примерное сравнение координат
     */
    public boolean approximatelyEquals(MapGeoPosition geoPosition) {
        // equals already counts two empty 0.0/0.0 positions as equal, so two empty positions
        // return true here before the withCoordinates check below.
        boolean result =  equals(geoPosition);
        if (result) {
            return true;
        }

        if (geoPosition!= null) {
            // After this point an empty position on either side never matches.
            if (!geoPosition.withCoordinates() || !withCoordinates() ) {
                return false;
            }

            // A second attempt using NumberUtils.roundTo at the same PRECISION, compared with ==
            // rather than Double.compare.
            return NumberUtils.roundTo(latitude, PRECISION) == NumberUtils.roundTo(geoPosition.latitude, PRECISION) &&
                    NumberUtils.roundTo(longitude, PRECISION) == NumberUtils.roundTo(geoPosition.longitude, PRECISION);
        }
        return false;
    }

    /**
     * приблизительное сравнение <br/>
     * значения округляются до {@link #PRECISION} знаков и сравниваются <br/>
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, a subclass instance never equals a plain MapGeoPosition,
        // even with the same coordinates.
        if (o == null || getClass() != o.getClass()) return false;

        MapGeoPosition that = (MapGeoPosition) o;

        // Example: latitudes 55.7558261 and 55.7558264 both become 55.755826 at six places, so
        // they are equal here although the raw doubles differ.
        boolean latitudeComparisonResult = (Double.compare(NumberUtils.roundToScale(that.latitude, PRECISION).doubleValue(),
                NumberUtils.roundToScale(latitude, PRECISION).doubleValue()) == 0);
        boolean longitudeComparisonResult = (Double.compare(NumberUtils.roundToScale(that.longitude, PRECISION).doubleValue(),
                NumberUtils.roundToScale(longitude, PRECISION).doubleValue()) == 0);

        return latitudeComparisonResult && longitudeComparisonResult;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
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

    public boolean withCoordinates() {
        // Only the exact pair 0.0/0.0 counts as empty. A point such as 0.0/30.0 still has
        // coordinates, and -0.0 == 0d, so -0.0 also counts as zero.
        return latitude != 0d || longitude != 0d;
    }

    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

}
