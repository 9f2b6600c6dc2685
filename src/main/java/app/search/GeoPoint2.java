/*
 * Holds a latitude and longitude pair set once in the constructor and read through getters.
 */
package app.search;

public class GeoPoint2 {
    private double latitude;
    private double longitude;

    public GeoPoint2(double latitude, double longitude) {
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
