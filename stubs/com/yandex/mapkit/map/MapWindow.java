/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

/**
 * The map's window on the view: turns screen pixels into map points and back with the Web
 * Mercator projection around the camera target at the view's centre (north up, no tilt).
 */
public final class MapWindow {
    static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    /** Null for a pixel beyond the poles. */
    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.getZoom());
        double wx = x(camera.getTarget().getLongitude()) + (screenPoint.getX() - width() / 2) / scale;
        double wy = y(camera.getTarget().getLatitude()) + (screenPoint.getY() - height() / 2) / scale;
        if (wy < 0 || wy > 1) {
            return null;
        }
        return new Point(latitude(wy), longitude(wx - Math.floor(wx)));
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.getZoom());
        double dx = x(point.getLongitude()) - x(camera.getTarget().getLongitude());
        double dy = y(point.getLatitude()) - y(camera.getTarget().getLatitude());
        return new ScreenPoint((float) (width() / 2 + dx * scale), (float) (height() / 2 + dy * scale));
    }

    double width() {
        return view.getWidth();
    }

    double height() {
        return view.getHeight();
    }

    private static double scale(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** Longitude to a share of the world's width, 0 at 180° west. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a share of the world's height, 0 at the northern edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
