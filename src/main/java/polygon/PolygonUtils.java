/*
 * One static even-odd test that treats latitude as y and longitude as x.
 */
package polygon;

/**
 * Point-in-area test for city borders.
 */
public abstract class PolygonUtils {

    /**
     * Even-odd rule: a ray from the point towards growing longitude crosses the border an odd number
     * of times when the point is inside. A missing area, or one of fewer than three points, contains
     * nothing.
     */
    public static boolean contains(LatLng2 point, Polygon2 polygon) {
        if (point == null || polygon == null || polygon.getPoints() == null || polygon.getPoints().length < 3) {
            return false;
        }
        LatLng2[] points = polygon.getPoints();
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        boolean inside = false;
        // j trails i and starts at the last point, so the closing edge is tested too.
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double latI = points[i].getLatitude();
            double lonI = points[i].getLongitude();
            double latJ = points[j].getLatitude();
            double lonJ = points[j].getLongitude();
            // Only edges that straddle the point's latitude count, so flat edges and their zero
            // divisor never reach the division. For example, with square (0,0),(0,1),(1,1),(1,0)
            // and point (0.5,0.5), the edges cross at longitude 0 and 1; only 1 lies east, so
            // there is one flip and the point is inside.
            if ((latI > lat) != (latJ > lat)
                    && lon < (lonJ - lonI) * (lat - latI) / (latJ - latI) + lonI) {
                inside = !inside;
            }
        }
        return inside;
    }
}
