/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.geometry;

public final class BoundingBox {
    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Point getSouthWest() {
        return southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }
}
