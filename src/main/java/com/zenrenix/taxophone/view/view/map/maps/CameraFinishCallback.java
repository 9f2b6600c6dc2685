/*
 * Camera animation callback that hands map control back to GoogleMapView when an animation ends or
 * is cancelled. It re-enables visible-bounds checks, unlocks the camera, and forces a marker
 * refresh when shouldRefreshMarkers allows it.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

class CameraFinishCallback implements GoogleMap.CancelableCallback {
    final GoogleMapView mapView;

    CameraFinishCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onCancel() {
        mapView.visibleBoundsCheckEnabled = true;
        mapView.cameraLocked = false;
        if (GoogleMapView.shouldRefreshMarkers(mapView)) {
            mapView.forceMarkersRefresh = true;
            mapView.refreshMarkersByState();
        }
    }

    @Override
    public void onFinish() {
        mapView.visibleBoundsCheckEnabled = true;
        mapView.cameraLocked = false;
        if (mapView.googleMap != null) {
            // Only a finished animation records the new zoom; a cancelled one keeps the old
            // mapZoom.
            mapView.mapZoom = mapView.googleMap.getCameraPosition().zoom;
        }
        if (GoogleMapView.shouldRefreshMarkers(mapView)) {
            mapView.forceMarkersRefresh = true;
            mapView.refreshMarkersByState();
        }
    }
}
