/*
 * Immutable pair of doubles that PolygonUtils.contains reads. No range is checked, so any latitude
 * or longitude is stored as given.
 */
package polygon;

/**
 * A point of a city's area, in degrees.
 */
public class LatLng2 {
    private final double latitude;
    private final double longitude;

    public LatLng2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
