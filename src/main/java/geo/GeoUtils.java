package geo;

import com.google.android.gms.maps.model.LatLng;

public abstract class GeoUtils {

    static double angularDistance(LatLng latLng, LatLng latLng2) {
        return angularDistanceRadians(Math.toRadians(latLng.latitude),
                Math.toRadians(latLng.longitude),
                Math.toRadians(latLng2.latitude),
                Math.toRadians(latLng2.longitude));
    }

    // Mean Earth radius in metres
    public static double distanceMeters(LatLng latLng, LatLng latLng2) {
        // One radian of central angle equals this many metres, so 0.001 rad is about 6371 m.
        return angularDistance(latLng, latLng2) * 6.371009E06;
    }

    /**
     * Distance d is in metres and bearing d2 in degrees clockwise from north; the result longitude
     * is not wrapped back into [-180, 180].
     */
    public static LatLng destinationPoint(LatLng latLng, double d, double d2) {
        // Angular distance on the same sphere as distanceMeters, e.g. 6371009 m gives 1 radian.
        double angularDistance = d / 6.371009E06;
        double radians = Math.toRadians(d2);
        double radians2 = Math.toRadians(latLng.latitude);
        double radians3 = Math.toRadians(latLng.longitude);
        double cos = Math.cos(angularDistance);
        double sin = Math.sin(angularDistance);
        double sin2 = Math.sin(radians2);
        double cos2 = Math.cos(radians2);
        double d3 = (cos * sin2) + (sin * cos2 * Math.cos(radians));
        double atan2 = Math.atan2(sin * cos2 * Math.sin(radians), cos - (sin2 * d3));
        return new LatLng(Math.toDegrees(Math.asin(d3)), Math.toDegrees(atan2 + radians3));
    }

    private static double angularDistanceRadians(double d, double d2, double d3, double d4) {
        // The longitude delta is d2 - d4 while latitudes are d and d3, matching haversineValue's
        // order.
        return GeoMath.haversineAngle(GeoMath.haversineValue(d, d3, d2 - d4));
    }
}
