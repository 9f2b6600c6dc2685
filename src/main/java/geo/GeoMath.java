package geo;

/**
 * Haversine helpers; all angles are in radians and hav(x) = sin²(x/2).
 */
abstract class GeoMath {
    static double haversineAngle(double haversine) {
        return Math.asin(Math.sqrt(haversine)) * 2.0;
    }

    static double haversine(double angle) {
        double sin = Math.sin(angle * 0.5d);
        return sin * sin;
    }

    // Haversine of the central angle between two latitudes and a longitude delta (all in radians)
    static double haversineValue(double latitude1, double latitude2, double deltaLongitude) {
        return haversine(latitude1 - latitude2) + (haversine(deltaLongitude) * Math.cos(latitude1) * Math.cos(latitude2));
    }
}
