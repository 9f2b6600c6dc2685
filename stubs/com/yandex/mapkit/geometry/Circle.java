/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.geometry;

public final class Circle {
    private final Point center;
    private final float radius;

    /** radius in metres */
    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
