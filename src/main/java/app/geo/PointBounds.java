/*
 * Axis-aligned box over a list of GeoPoint2, with latitude as X and longitude as Y; RadiusBounds
 * builds one from two projected corners.
 */
package app.geo;

import java.util.List;

class PointBounds {
    private final double maxX;
    private final double minX;
    private final double maxY;
    private final double minY;

    /**
     * Arguments run max X, max Y, min X, min Y, unlike the field order, so callers must pass them
     * in this sequence.
     */
    private PointBounds(double maxX, double maxY, double minX, double minY) {
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
    }

    /**
     * Starting the minimums at Double.MAX_VALUE and the maximums at -Double.MAX_VALUE lets the
     * first point set all four. Points (1, 5) and (3, 2) give X 1..3 and Y 2..5. An empty list
     * leaves each min above its max.
     */
    static PointBounds fromPoints(List<GeoPoint2> points) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (GeoPoint2 point : points) {
            double x = point.getLatitude();
            double y = point.getLongitude();

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        return new PointBounds(maxX, maxY, minX, minY);
    }

    double getMaxX() {
        return maxX;
    }

    double getMinX() {
        return minX;
    }

    double getMaxY() {
        return maxY;
    }

    double getMinY() {
        return minY;
    }
}
