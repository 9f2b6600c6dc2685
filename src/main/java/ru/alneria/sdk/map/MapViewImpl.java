/*
 * Contract for a platform view that attaches to a map's surface provider and gesture manager, and
 * later detaches.
 */
package ru.alneria.sdk.map;

import android.view.View;

/** @hide */
public interface MapViewImpl {
    void attachToMap(MapSurfaceProvider mapSurfaceProvider, MapGestureRecognitionManager mapGestureRecognitionManager);

    void detachFromMap();

    View getView();
}
