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
     * Distance is in metres and bearing in degrees clockwise from north; the result longitude
     * is not wrapped back into [-180, 180].
     */
    public static LatLng destinationPoint(LatLng latLng, double distance, double bearing) {
        // Angular distance on the same sphere as distanceMeters, e.g. 6371009 m gives 1 radian.
        double angularDistance = distance / 6.371009E06;
        double bearingRadians = Math.toRadians(bearing);
        double latitude = Math.toRadians(latLng.latitude);
        double longitude = Math.toRadians(latLng.longitude);
        double cos = Math.cos(angularDistance);
        double sin = Math.sin(angularDistance);
        double sinLatitude = Math.sin(latitude);
        double cosLatitude = Math.cos(latitude);
        double sinResultLatitude = (cos * sinLatitude) + (sin * cosLatitude * Math.cos(bearingRadians));
        double deltaLongitude = Math.atan2(sin * cosLatitude * Math.sin(bearingRadians), cos - (sinLatitude * sinResultLatitude));
        return new LatLng(Math.toDegrees(Math.asin(sinResultLatitude)), Math.toDegrees(deltaLongitude + longitude));
    }

    private static double angularDistanceRadians(double latitude1, double longitude1, double latitude2, double longitude2) {
        // The longitude delta is longitude1 - longitude2 while the latitudes come first, matching
        // haversineValue's order.
        return GeoMath.haversineAngle(GeoMath.haversineValue(latitude1, latitude2, longitude1 - longitude2));
    }
}
