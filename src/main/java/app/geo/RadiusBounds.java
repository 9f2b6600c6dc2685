/*
 * Box around a position: converts it to a GeoPoint2, projects two points meters away on bearings
 * 45 and 225, and keeps the extremes PointBounds finds between them. Values are fixed at
 * construction.
 */
package app.geo;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;
import java.util.Arrays;

public class RadiusBounds implements Bounds {

    private final double maxX;
    private final double minX;
    private final double maxY;
    private final double minY;

    public RadiusBounds(GeoPosition position, double meters) {
        GeoPoint2 point = position.convertToOsmGeoPoint();
        // The corners lie on the diagonals, so each half-side is about meters divided by √2; for
        // 1000 meters that is roughly 707 meters north and east of the center.
        GeoPoint2 point1 = point.destination(meters, 45);
        GeoPoint2 point2 = point.destination(meters, 225);
        PointBounds points = PointBounds.fromPoints(new ArrayList<>(Arrays.asList(point1, point2)));

        maxX = points.getMaxX();
        minX = points.getMinX();
        maxY = points.getMaxY();
        minY = points.getMinY();
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public double getMinY() {
        return minY;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }
}
