package app.geo;

/**
 * Класс для работы с гео точками содержащими широту и долготу
 */
public class GeoPoint2 {
    private final double latitude;
    private final double longitude;

    public GeoPoint2(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Точка на расстоянии meters (в метрах) по азимуту degrees (в градусах) от текущей
     */
    GeoPoint2 destination(double meters, double degrees) {

        // Uses the spherical destination formula with the equatorial radius of 6378137 m.
        double radius = 6378137;
        double distanceRatio = meters / radius;
        double bearingRad = degrees * (Math.PI / 180);
        double latRad = this.latitude * (Math.PI / 180);
        double lonRad = this.longitude * (Math.PI / 180);

        double outlat = Math.asin(Math.sin(latRad) * Math.cos(distanceRatio) +
                Math.cos(latRad) * Math.sin(distanceRatio) * Math.cos(bearingRad));
        // Longitude is not wrapped, so results can exceed 180 degrees.
        double outlon = lonRad + Math.atan2(Math.sin(bearingRad) * Math.sin(distanceRatio) * Math.cos(latRad),
                Math.cos(distanceRatio) - Math.sin(latRad) * Math.sin(outlat));

        return new GeoPoint2(
                outlat / (Math.PI / 180),
                outlon / (Math.PI / 180));
    }

    /**
     * Вычисление расстояния между двумя гео точками в метрах
     *
     * @param point принимает точку, от которой произвести расчёт
     * @return расстояние в метрах
     */
    public double distanceTo(GeoPoint2 point) {
        double otherLat = point.getLatitude() * (Math.PI / 180);
        double thisLat = this.getLatitude() * (Math.PI / 180);
        double otherLon = point.getLongitude() * (Math.PI / 180);
        double thisLon = this.getLongitude() * (Math.PI / 180);

        // Haversine formula. The min with 1 keeps rounding errors from pushing asin outside its
        // domain.
        double rad = Math.asin(Math.min(1., Math.sqrt(
                Math.pow(Math.sin((otherLat - thisLat) / 2.), 2.)
                        + Math.cos(thisLat) * Math.cos(otherLat) * Math.pow(Math.sin((otherLon - thisLon) / 2.), 2.))));
        return rad * 2 * 6378137; // экваториальный радиус Земли
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
