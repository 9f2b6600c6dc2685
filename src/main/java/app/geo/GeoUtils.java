/*
 * Geographic helpers for maps and city checks: spherical midpoints between two coordinates, and
 * tests that decide whether a point lies in a city by its polygon, its circle, or either. Polygon
 * containment goes through PolygonUtils and circle distance through CircleUtils. The methods
 * differ in how they guard against null or zero input and in whether the strict flag limits the
 * answer to the polygon. isWithinServiceArea also reads the MapSettings singleton for a fallback
 * center and radius.
 */
package app.geo;

import android.location.Location;

import app.map.MapSettings;



import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import polygon.LatLng2;
import polygon.Polygon2;
import polygon.PolygonUtils;

import java.util.List;

public abstract class GeoUtils {

    /**
     * Computes the great-circle midpoint: x and y are B's position projected relative to A's
     * meridian. For A (0, 0) and B (0, 90), x is 0 and y is 1, so lat3 is 0 and lon3 is atan2(1,
     * 1), giving 45.
     */
    public static MapGeoPosition midpoint(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        double longDiff = Math.toRadians(longitudeB - longitudeA);
        double lat1 = Math.toRadians(latitudeA);
        double lat2 = Math.toRadians(latitudeB);
        double lon1 = Math.toRadians(longitudeA);

        double x = Math.cos(lat2) * Math.cos(longDiff);
        double y = Math.cos(lat2) * Math.sin(longDiff);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + x) * (Math.cos(lat1) + x) + y * y));
        // lon3 is not wrapped into -180..180: A at longitude 175 and B at -165, both on the
        // equator, give 185.
        double lon3 = lon1 + Math.atan2(y, Math.cos(lat1) + x);

        return new MapGeoPosition(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Same calculation as midpoint, returned as a Location with an empty provider
     * name.
     */
    public static Location midpointLocation(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        Location destination = new Location("");
        double longDiff = Math.toRadians(longitudeB - longitudeA);
        double lat1 = Math.toRadians(latitudeA);
        double lat2 = Math.toRadians(latitudeB);
        double lon1 = Math.toRadians(longitudeA);

        double x = Math.cos(lat2) * Math.cos(longDiff);
        double y = Math.cos(lat2) * Math.sin(longDiff);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + x) * (Math.cos(lat1) + x) + y * y));
        double lon3 = lon1 + Math.atan2(y, Math.cos(lat1) + x);

        destination.setLatitude(Math.toDegrees(lat3));
        destination.setLongitude(Math.toDegrees(lon3));

        return destination;
    }

    /**
     * Null or empty inputs return false before the loop; null entries are skipped, and the first
     * name equal to city ignoring case returns true.
     */
    public static boolean isCityInList(String city, List<CityInfo> cities) {
        if (cities == null || cities.isEmpty()) return false;
        if (city == null || city.isEmpty()) return false;

        for (CityInfo cityInfo : cities) {
            if (cityInfo == null) continue;
            if (cityInfo.getName().equalsIgnoreCase(city)) return true;
        }

        return false;
    }

    /**
     * The polygon test runs first and short-circuits, so the circle is consulted only for points
     * outside the polygon.
     */
    public static boolean isInsideCity(double latitude, double longitude, Polygon2 polygon, CityCircle cityCircle) {
        if (PolygonUtils.contains(new LatLng2(latitude, longitude), polygon)) return true;
        return CircleUtils.isInCircle(latitude, longitude, cityCircle);
    }

    /**
     * Unlike isInsideCity, both tests always run; strict mode then ignores the circle result.
     */
    public static boolean isInsideCityArea(Location location, CityInfo cityInfo, boolean isStrictRule) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        boolean isInsidePolygon = PolygonUtils.contains(new LatLng2(latitude, longitude), cityInfo.getPolygon());
        boolean isInsideCircle = CircleUtils.isInCircle(latitude, longitude, cityInfo.getCityCircle());

        return isStrictRule ? isInsidePolygon : (isInsidePolygon || isInsideCircle);
    }

    public static boolean isInsideCircle(double latitude, double longitude, CityCircle circle) {
        if (circle == null) return false;
        // A zero coordinate counts as no position, so a point exactly on the equator or the prime
        // meridian returns false.
        if (latitude == 0 || longitude == 0) return false;
        if (!circle.centerExists()) return false;

        return CircleUtils.isInRadius(latitude, longitude, circle.getLatitude(), circle.getLongitude(), circle.getRadius());
    }

    /**
     * Applies the same guards as isInsideCircle to a Location and takes the circle from the city,
     * returning false when either is null.
     */
    public static boolean isInsideCityCircle(Location location, CityInfo cityInfo) {
        if (cityInfo == null || location == null) return false;
        if (location.getLatitude() == 0 || location.getLongitude() == 0) return false;

        CityCircle circle = cityInfo.getCityCircle();

        if (circle == null || !circle.centerExists()) return false;

        return CircleUtils.isInRadius(location.getLatitude(), location.getLongitude(), circle.getLatitude(), circle.getLongitude(), circle.getRadius());
    }

    /**
     * A circle not valid for the radius check places no restriction and returns true; otherwise
     * the company radius is used, not the city radius.
     */
    public static boolean isInsideCompanyRadius(Location location, CityCircle cityCircle) {
        if (cityCircle.isValidForRadiusCheck()) {
            return CircleUtils.isInRadius(location.getLatitude(), location.getLongitude(), cityCircle.getLatitude(), cityCircle.getLongitude(), cityCircle.getCompanyRadius());
        } else {
            return true;
        }
    }


    /**
     * Without a city circle, the circle test falls back to the map center with the service radius
     * as radius. The strict rule uses only the polygon.
     */
    public static boolean isWithinServiceArea(Location location, CityInfo cityInfo,
                                              boolean isStrictRule) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        boolean isInsidePolygon =
                PolygonUtils.contains(new LatLng2(latitude, longitude), cityInfo.getPolygon());

        boolean isInsideCircle;
        CityCircle cityCircle = cityInfo.getCityCircle();
        // Both MapSettings values are read on every call, although they are used only when the
        // city has no circle.
        MapGeoPosition mapCenter = MapSettings.getInstance().getPosition();
        double serviceAreaRadius = MapSettings.getInstance().getServiceAreaRadius();

        if (cityCircle != null) {
            isInsideCircle = CircleUtils.isInRadius(cityCircle.getLatitude(),
                    cityCircle.getLongitude(), location.getLatitude(),
                    location.getLongitude(), cityCircle.getRadius());
        } else {
            isInsideCircle = CircleUtils.isInRadius(mapCenter.getLatitude(),
                    mapCenter.getLongitude(), location.getLatitude(),
                    location.getLongitude(), serviceAreaRadius);
        }

        return isStrictRule ? isInsidePolygon : (isInsidePolygon || isInsideCircle);
    }
}
