/*
 * Keeps the passed array itself, not a copy. A null array is allowed, and contains treats it as
 * containing nothing.
 */
package polygon;

/**
 * A city's area: its border as a closed ring of points (the last point joins the first).
 */
public class Polygon2 {
    private final LatLng2[] points;

    public Polygon2(LatLng2[] points) {
        this.points = points;
    }

    public LatLng2[] getPoints() {
        return points;
    }
}
