/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polygon;

public final class PolygonMapObject extends MapObject {
    private final Polygon geometry;
    private int fillColor;
    private float strokeWidth;

    PolygonMapObject(Polygon geometry) {
        this.geometry = geometry;
    }

    public Polygon getGeometry() {
        return geometry;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
