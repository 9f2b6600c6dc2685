package geo;

/**
 * Haversine helpers; all angles are in radians and hav(x) = sin²(x/2).
 */
abstract class GeoMath {
    static double haversineAngle(double d) {
        return Math.asin(Math.sqrt(d)) * 2.0;
    }

    static double haversine(double d) {
        double sin = Math.sin(d * 0.5d);
        return sin * sin;
    }

    // Haversine of the central angle between two latitudes and a longitude delta (all in radians)
    static double haversineValue(double d, double d2, double d3) {
        return haversine(d - d2) + (haversine(d3) * Math.cos(d) * Math.cos(d2));
    }
}
