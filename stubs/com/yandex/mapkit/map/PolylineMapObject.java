/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public final class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float turnRadius;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void setTurnRadius(float radius) {
        this.turnRadius = radius;
    }
}
