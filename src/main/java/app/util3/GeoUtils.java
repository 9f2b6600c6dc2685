/*
 * Geographic helpers: distance, midpoint and bearing between coordinates, random jitter of a
 * location, the extreme or center point of a set of positions, coordinate equality, and the
 * client's departure point. getDepartureLocation holds the departure logic: it reads the active
 * order and the order being made from OrderController, and falls back to the map position from
 * MapSettings through getCurrentLocation. setCrewDistances, getDepartureLatLng and
 * getDepartureLngLat all build on it. getTrackPosition gathers a history order's track and
 * addresses and passes them to getCenter. bearing and its two angle converters are instance
 * methods; the rest are static, and LatLngEvaluator serves Android property animators.
 */
package app.util3;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.log.AppLogger;
import app.map.MapSettings;
import app.order.OrderController;
import app.orders.OrdersHistoryManager;

public class GeoUtils {

    public enum Direction {
        SOUTH, NORTH, WEST, EAST
    }

    /**
     * Haversine distance on a sphere of radius 6371 km, rounded to whole kilometres before being
     * widened back to double. Example: two points one degree of latitude apart on the same
     * meridian are 6371 × π/180 ≈ 111.19 km apart, returned as 111.0.
     */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        final int radius = 6371;
        double latDistance = Math.toRadians(lat1 - lat2);
        double lngDistance = Math.toRadians(lng1 - lng2);
        // a is the squared half-chord between the points and c is the central angle in radians, so
        // radius × c is the arc length in kilometres.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = radius * c;
        return (int) Math.round(distance);
    }

    //Вычисляет расстояния от позиции клиента до каждого экипажа в списке crewInfoList.
    public static void setCrewDistances(final List<CrewInfo> crewInfoList, boolean allowEmpty, boolean preferOrderLocation) {
        // Nothing is changed when the list is null or no departure point is found. With allowEmpty
        // false the departure falls back to the map position, so in that case only a null list
        // stops the loop.
        if (crewInfoList == null) return;
        Location clientLocation = GeoUtils.getDepartureLocation(allowEmpty, preferOrderLocation);
        if (clientLocation == null) return;
        for (CrewInfo crewInfo : crewInfoList) {
            // Each crew's coordinates are wrapped in a Location with an empty provider only so
            // that Location.distanceTo can be used. The stored distance is in metres, unlike
            // distanceKm, and every list entry must be non-null.
            Location location = new Location("");
            location.setLatitude(crewInfo.getLatitude());
            location.setLongitude(crewInfo.getLongitude());
            crewInfo.setDistance(location.distanceTo(clientLocation));
        }
    }

    //Заменяет точные координаты на случайно смещённые в пределах distanceMeters
    public static Location jitterLocation(Location original, double distanceMeters) {
        // A latitude or longitude of exactly 0 is treated as an unknown position, and null is
        // returned instead of a shifted copy.
        if (original == null || original.getLatitude() == 0 || original.getLongitude() == 0) return null;

        double longitude = original.getLongitude();
        double latitude = original.getLatitude();
        Random rnd = new Random();
        double u = rnd.nextDouble();
        double v = rnd.nextDouble();

        // Преобразуем метры в градусы (приближённо)
        double w = distanceMeters / 111320f; // метры в градусы широты
        // w is the radius in degrees at about 111320 m per degree of latitude; for 500 m it is
        // about 0.00449. Taking the square root of u spreads points evenly over the disc rather
        // than bunching them at its center, and v picks the angle.
        double dx = w * Math.sqrt(u) * Math.cos(2 * Math.PI * v);
        double dy = w * Math.sqrt(u) * Math.sin(2 * Math.PI * v);

        double newLatitude = latitude + dy;
        // A degree of longitude shrinks with cos(latitude), so the east-west offset is divided by
        // it to keep the shift round in metres. At latitude 60 the longitude offset is doubled.
        double newLongitude = longitude + dx / Math.cos(Math.toRadians(latitude));

        // The copy keeps the other fields of the original Location, and only the coordinates are
        // replaced.
        Location newLocation = new Location(original);
        newLocation.setLatitude(newLatitude);
        newLocation.setLongitude(newLongitude);
        return newLocation;
    }

    /**
     * Находит точку с экстремальной координатой для направления
     *
     * @param points    Массив точек
     * @param direction Направление для поиска экстремума
     * @return LatLng точка с экстремальной координатой или null, если массив пустой
     */
    public static LatLng getExtremePoint(MapGeoPosition[] points, Direction direction) {
        // Null entries are skipped, so an array holding only nulls also yields null. Comparisons
        // are strict, so among points tied on the coordinate, the first one found wins.
        if (points == null || points.length <= 0) return null;
        LatLng resultPoint = null;
        for (MapGeoPosition point : points) {
            if (point == null) continue;
            switch (direction) {
                case NORTH -> {
                    if (resultPoint == null || point.getLatitude() > resultPoint.latitude)
                        resultPoint = new LatLng(point.getLatitude(), point.getLongitude());
                }
                case SOUTH -> {
                    if (resultPoint == null || point.getLatitude() < resultPoint.latitude)
                        resultPoint = new LatLng(point.getLatitude(), point.getLongitude());
                }
                case EAST -> {
                    if (resultPoint == null || point.getLongitude() > resultPoint.longitude)
                        resultPoint = new LatLng(point.getLatitude(), point.getLongitude());
                }
                case WEST -> {
                    if (resultPoint == null || point.getLongitude() < resultPoint.longitude)
                        resultPoint = new LatLng(point.getLatitude(), point.getLongitude());
                }
            }
        }
        return resultPoint;
    }

    //Возвращает центральную точку между 2+ точками
    public static LatLng getCenter(MapGeoPosition[] points) {
        try {
            LatLng center;
            // With two or more entries, the result is the center of the bounding box of the
            // non-null points, not their average. For example, latitudes 10, 11 and 20 give a
            // center latitude of 15.
            if (points != null && points.length > 1) {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (MapGeoPosition point : points) {
                    if (point == null) continue;
                    LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    builder.include(latLng);
                }
                center = builder.build().getCenter();  // Получаем центральную точку
            } else {
                // A single entry is returned as it is; a null or empty array gives null.
                if (points == null || points.length != 1) return null;
                center = new LatLng(points[0].getLatitude(), points[0].getLongitude());
            }
            return center;
        } catch (Exception exception) {
            AppLogger.getInstance().logException(exception);
        }
        return null;
    }

    /**
     * Возвращает точку отправления
     *
     * @param allowEmpty true - null при отсутствии данных
     *                   false - currentLocation при отсутствии данных
     */
    public static Location getDepartureLocation(boolean allowEmpty, boolean preferOrderLocation) {
        // Precedence: with preferOrderLocation, the active order's departure wins if it has
        // coordinates. Otherwise the order being made supplies the point, then the active order's
        // departure. When none of these has coordinates, the map position is returned.
        Location clientLocation;
        if (preferOrderLocation) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            AddressAfterCreating orderDeparture = order != null ? order.getDepartureAddress() : null;
            if (orderDeparture != null && orderDeparture.withCoordinates()) {
                clientLocation = new Location("");
                clientLocation.setLatitude(orderDeparture.getLatitude());
                clientLocation.setLongitude(orderDeparture.getLongitude());
                return clientLocation;
            }
        }
        // The map position is read up front so that every fallback below can return it.
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        clientLocation = GeoUtils.getCurrentLocation();
        if (uncreatedOrder == null) {
            return allowEmpty ? null : clientLocation;
        }
        AddressBeforeCreating orderDeparture = uncreatedOrder.getDepartureAddress();
        // An order being made that has no departure borrows the active order's departure,
        // converted to the before-creating form, so its coordinates can still be used.
        if (orderDeparture == null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
            if (departureAddress != null) {
                orderDeparture = new AddressBeforeCreating(departureAddress);
            }
        }
        // Only an address with coordinates becomes a Location; a departure without them falls
        // through to the final fallback.
        if (orderDeparture != null && orderDeparture.withCoordinates()) {
            clientLocation = new Location("");
            clientLocation.setLatitude(orderDeparture.getLatitude());
            clientLocation.setLongitude(orderDeparture.getLongitude());
            return clientLocation;
        }
        return allowEmpty ? null : clientLocation;
    }

    /**
     * Возвращает центральную точку маршрута выбранного заказа из истории
     */
    public static MapGeoPosition getTrackPosition() {
        OrdersHistoryItem order = OrdersHistoryManager.getInstance().getSelectedItem();
        // With no selected history item, the saved map position is returned.
        if (order == null) return MapSettings.getInstance().getPosition();

        AddressAfterCreating departure = order.getDepartureAddress();
        List<AddressAfterCreating> stops = order.getStopsAddress();
        AddressAfterCreating arrival = order.getArrivalAddress();
        // The recorded track is copied into a new list, so the additions below do not change the
        // order's own list. getOrderTrack and getStopsAddress must return non-null lists.
        List<MapGeoPosition> waypoints = new ArrayList<>(order.getOrderTrack());

        if (departure != null && departure.withCoordinates()) {
            MapGeoPosition departurePosition = new MapGeoPosition(departure.getLatitude(), departure.getLongitude());
            // Departure, each stop and arrival are appended in that order. Each is added only if
            // it has coordinates and contains finds no equal position already in the list.
            if (!waypoints.contains(departurePosition))
                waypoints.add(departurePosition);
        }
        if (!stops.isEmpty()) {
            for (AddressAfterCreating stop : stops) {
                if (stop == null || !stop.withCoordinates()) continue;
                MapGeoPosition stopPosition = new MapGeoPosition(stop.getLatitude(), stop.getLongitude());
                if (!waypoints.contains(stopPosition))
                    waypoints.add(stopPosition);
            }
        }
        if (arrival != null && arrival.withCoordinates()) {
            MapGeoPosition arrivalPosition = new MapGeoPosition(arrival.getLatitude(), arrival.getLongitude());
            if (!waypoints.contains(arrivalPosition))
                waypoints.add(arrivalPosition);
        }
        if (waypoints.isEmpty()) return MapSettings.getInstance().getPosition();
        int wpLng = waypoints.size();
        MapGeoPosition[] wpAr = new MapGeoPosition[wpLng];
        waypoints.toArray(wpAr);
        // A single waypoint is returned as it is. Two or more go to getCenter, and if that returns
        // null the map position is used instead.
        if (wpLng == 1) return wpAr[0];
        else {
            LatLng ll = GeoUtils.getCenter(wpAr);
            if (ll != null)
                return new MapGeoPosition(ll.latitude, ll.longitude);
            else
                return MapSettings.getInstance().getPosition();
        }
    }

    /**
     * Возвращает текущее местоположение из настроек карты
     */
    private static Location getCurrentLocation() {
        // Always builds a new Location, with an empty provider, from the saved map coordinates, so
        // it never returns null.
        MapSettings mapSettings = MapSettings.getInstance();
        Location location = new Location("");
        location.setLatitude(mapSettings.getLatitude());
        location.setLongitude(mapSettings.getLongitude());
        return location;
    }

    // Средняя точка между двумя координатами (по большой окружности)
    public static MapGeoPosition midpoint(double lat1, double lng1, double lat2, double lng2) {
        // Great-circle midpoint: bx and by are the Cartesian components of the second point
        // relative to the first point's meridian. atan2 on their sum with the first point gives
        // the middle latitude and the longitude offset. Example: (0, 0) and (0, 90) give bx = 0
        // and by = 1, so latitude = atan2(0, √2) = 0 and longitude = 0 + atan2(1, 1) = 45°.
        double dLngRad = Math.toRadians(lng2 - lng1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double lng1Rad = Math.toRadians(lng1);

        final double bx = Math.cos(lat2Rad) * Math.cos(dLngRad);
        final double by = Math.cos(lat2Rad) * Math.sin(dLngRad);

        final double midLatRad = Math.atan2((Math.sin(lat1Rad) + Math.sin(lat2Rad)), Math.sqrt((Math.cos(lat1Rad) + bx) * (Math.cos(lat1Rad) + bx) + by * by));
        final double midLngRad = lng1Rad + Math.atan2(by, Math.cos(lat1Rad) + bx);

        // Both coordinates are rounded to six decimal places, about 0.1 m, the same precision that
        // isSameCoordinate compares at.
        return new MapGeoPosition(NumberUtils.roundTo(Math.toDegrees(midLatRad), 6), NumberUtils.roundTo(Math.toDegrees(midLngRad), 6));
    }

    /**
     * Exact double comparison: a null on either side gives false, and points that differ in the
     * last bit count as different. isSameCoordinate is the rounded variant.
     */
    public static boolean isSameLatLng(LatLng point1, LatLng point2) {
        return point1 != null
                && point2 != null
                && point1.latitude == point2.latitude
                && point1.longitude == point2.longitude;
    }

    public static boolean isSameCoordinate(double lat1, double lng1, double lat2, double lng2) {
        // Each value is rounded to six decimals before comparing. So 55.1234561 and 55.1234564
        // both become 55.123456 and match, while 55.1234564 and 55.1234566 round to 55.123456 and
        // 55.123457 and do not.
        int latResult = Double.compare(NumberUtils.roundTo(lat1, 6), NumberUtils.roundTo(lat2, 6));
        int lngResult = Double.compare(NumberUtils.roundTo(lng1, 6), NumberUtils.roundTo(lng2, 6));

        return latResult == 0 && lngResult == 0;
    }

    /**
     * Departure point as "latitude,longitude" (the order of Google's APIs), or null when none is
     * known.
     */
    public static String getDepartureLatLng() {
        // allowEmpty false makes the map position the last fallback, and preferOrderLocation false
        // puts the order being made ahead of the active order.
        Location location = getDepartureLocation(false, false);
        return location == null ? null : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Departure point as "longitude,latitude" (the order of Yandex's APIs), or null when none is
     * known.
     */
    public static String getDepartureLngLat() {
        Location location = getDepartureLocation(false, false);
        return location == null ? null : location.getLongitude() + "," + location.getLatitude();
    }

    /**
     * True unless the point is the departure address of the order being made (to 6 decimal
     * places): only a moved point needs to be looked up again.
     */
    public static boolean isFarFromOrderAddress(LatLng point) {
        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        // point must not be null. When the order being made has no departure, every point counts
        // as far.
        return departure == null || !isSameCoordinate(point.latitude, point.longitude, departure.getLatitude(), departure.getLongitude());
    }


    /*  Map utils  */

    private double toDegrees(double radians) {
        return radians * 180 / Math.PI;
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * Initial great-circle bearing in degrees from begin to end; it is 0 for null or equal points.
     * y and x are the east and north components of the direction, and adding 360 then taking % 360
     * maps atan2's −180..180 onto 0..360. Example: from (0, 0) to (0, 1), y = sin 1° and x = 0,
     * giving 90, due east. A raw result of −90 becomes 270.
     */
    public float bearing(LatLng begin, LatLng end) {
        if (begin == null || end == null || begin.equals(end))
            return 0f;
        double lat1, lat2, lon1, lon2;
        lat1 = begin.latitude;
        lon1 = begin.longitude;
        lat2 = end.latitude;
        lon2 = end.longitude;
        double y = Math.sin(toRadians(lon2) - toRadians(lon1)) * Math.cos(toRadians(lat2));
        double x = Math.cos(toRadians(lat1)) * Math.sin(toRadians(lat2)) - Math.sin(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lon2) - toRadians(lon1));

        return (float) (toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Lets an Android property animator move a LatLng. evaluate casts its Object arguments, so any
     * other value type throws ClassCastException.
     */
    public static class LatLngEvaluator implements TypeEvaluator {

        public LatLng interpolate(float fraction, LatLng startValue, LatLng endValue) {
            // Each coordinate is interpolated linearly and separately, so fraction 0 gives the
            // start and 1 gives the end. At 0.25 from latitude 10 to latitude 20, the latitude is
            // 12.5.
            double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
            double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
            return new LatLng(lat, lng);
        }

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (LatLng) startValue, (LatLng) endValue);
        }
    }
}
