/*
 * RadiusBounds fills X with latitude and Y with longitude.
 */
package app.geo;

// Границы прямоугольной области
public interface Bounds {

    double getMinX();
    double getMinY();

    double getMaxX();
    double getMaxY();
}
