/*
 * Turns a center and a distance in meters into a RadiusBounds box, and converts meters to degrees
 * of latitude.
 */
package app.geo;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public abstract class BoundsUtils {
    public static Bounds createBounds(GeoPosition center, double meters) {
        return new RadiusBounds(center, meters);
    }

    public static double metersToDegrees(double meters, double lat) {
        // делим на длину градуса широты в метрах на широте lat

        double latRad = lat * (Math.PI / 180);
        // At latitude 0 every cosine is 1, so the divisor is 110574.27 meters and 1000 meters
        // gives about 0.00904 degrees.
        return meters / (111132.92 + - 559.82 * Math.cos(2 * latRad) + 1.175 * Math.cos(4 * latRad) - 0.0023 * Math.cos(6 * latRad));
    }
}
