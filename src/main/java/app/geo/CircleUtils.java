/*
 * Static geometry with no state: distanceKm computes a haversine distance, isInRadius compares it
 * with a radius, and isInCircle and isInServiceArea feed it a CityCircle or the MapSettings
 * position and service radius. isInServiceArea reads the MapSettings singleton on every call, so
 * it always uses the current settings.
 */
package app.geo;

import app.map.MapSettings;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Circle tests for city circles and the taxi service area. Radii are in kilometres (city circle
 * radius, company radius, radius_of_taxi_service); distances are great-circle distances on a
 * sphere of 6371 km.
 */
public final class CircleUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private CircleUtils() {
    }

    /** Haversine distance in kilometres, not rounded. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: two points one degree of latitude apart on the same meridian give a of about
        // 7.6e-5 and a distance of about 111.2 km. The atan2 form stays accurate for very small
        // distances as well as for points on nearly opposite sides of the Earth.
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The first point lies within radiusKm of the second (the border counts as inside). */
    public static boolean isInRadius(double lat, double lon, double centerLat, double centerLon, double radiusKm) {
        return distanceKm(lat, lon, centerLat, centerLon) <= radiusKm;
    }

    /**
     * Inside the city circle; a missing circle, one without a center or with no positive radius
     * contains nothing.
     */
    public static boolean isInCircle(double lat, double lon, CityCircle circle) {
        return circle != null && circle.isValid()
                && isInRadius(lat, lon, circle.getLatitude(), circle.getLongitude(), circle.getRadius());
    }

    /**
     * Inside the taxi service area: within radius_of_taxi_service km of the map position. Without a
     * map position or a positive radius no area is configured and every point counts as inside.
     */
    public static boolean isInServiceArea(double lat, double lon) {
        MapGeoPosition center = MapSettings.getInstance().getPosition();
        // An int, widened to double when passed to isInRadius.
        int radiusKm = MapSettings.getInstance().getServiceRadius();
        // Example: a radius of 0, or a position without coordinates, makes every point count as
        // inside; with a position set and a radius of 10, a point 10.5 km away gives false.
        if (center == null || !center.withCoordinates() || radiusKm <= 0) {
            return true;
        }
        return isInRadius(lat, lon, center.getLatitude(), center.getLongitude(), radiusKm);
    }
}
