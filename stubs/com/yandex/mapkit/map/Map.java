/*
 * Stand-in for Yandex MapKit (com.yandex.android:maps.mobile, not served here), not the library.
 * Nothing is drawn: the map keeps its camera and the objects added to it so callers run and can be checked.
 */
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the camera position, the camera listeners and the named object layers. A move takes
 * effect at once; its listeners and its callback are told on the next turn of the main looper,
 * as a finished move made by the application.
 */
public final class Map {
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapWindow window;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held strongly here, so a listener is called until it is removed; MapKit keeps camera
     * listeners by weak reference, so there a listener nobody else holds can stop being called.
     */
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final java.util.Map<String, MapObjectCollection> layers = new LinkedHashMap<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0, 0);
    /**
     * These flags are only stored: nothing reads them, while the library turns those gestures and
     * the night style on or off.
     */
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean nightModeEnabled;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    /** Zoom is held within the map's range. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        final CameraPosition moved = cameraPosition;
        // Each move reports once, finished and completed, and a later move never interrupts it; in
        // the library an interrupted animation gives the callback false.
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, moved, CameraUpdateReason.APPLICATION, true);
            }
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        });
    }

    /** The position that shows the whole box in the map window, north up. */
    public CameraPosition cameraPosition(BoundingBox box) {
        double west = MapWindow.x(box.getSouthWest().getLongitude());
        double east = MapWindow.x(box.getNorthEast().getLongitude());
        double north = MapWindow.y(box.getNorthEast().getLatitude());
        double south = MapWindow.y(box.getSouthWest().getLatitude());
        Point target = new Point(MapWindow.latitude((north + south) / 2), MapWindow.longitude((west + east) / 2));
        double scale = Math.min(window.width() / Math.max(east - west, 1e-9), window.height() / Math.max(south - north, 1e-9));
        float zoom = (float) (Math.log(scale / MapWindow.TILE_SIZE) / Math.log(2));
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    /** A new layer over the ones added before. */
    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.put(layerId, layer);
        return layer;
    }

    /** Stand-in only: the layer last added under this id, for checks. */
    public MapObjectCollection getMapObjectLayer(String layerId) {
        return layers.get(layerId);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }
}
