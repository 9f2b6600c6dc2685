/*
 * Camera animation callback that marks the GoogleMapView ready for its next update, whether the
 * animation finishes or is cancelled.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

class CameraFlagCallback implements GoogleMap.CancelableCallback  {
    final GoogleMapView mapView;

    CameraFlagCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onCancel() {
        mapView.readyForUpdate = true;
    }

    @Override
    public void onFinish() {
        mapView.readyForUpdate = true;
    }
}
