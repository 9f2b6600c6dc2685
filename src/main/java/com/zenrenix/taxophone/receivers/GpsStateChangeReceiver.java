/*
 * Broadcast receiver that tracks whether the GPS location provider is on. The initial value is
 * read once at construction through the application's LocationManager. After that, only
 * providers-changed broadcasts update it, and only while a listener is set and both location
 * permissions are granted. On such a broadcast the listener hears about the new state first, and
 * the cached flag is updated after. If a permission is missing, the listener gets
 * onLocationPermissionMissing instead and the cached flag keeps its old value.
 */
package com.zenrenix.taxophone.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

public class GpsStateChangeReceiver extends BroadcastReceiver {
    /**
     * Runs during construction through the application object, not the receiver's Context, so the
     * flag is valid before any broadcast arrives.
     */
    private boolean gpsEnabled = checkGpsEnabled();

    private GpsStateListener listener;

    private boolean checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) TaxophoneApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Both fine and coarse must be granted; if either is denied, permissions count as missing.
     */
    private boolean hasLocationPermissions(Context context) {
        boolean isFineLocationPermissionGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationPermissionGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return isFineLocationPermissionGranted && isCoarseLocationPermissionGranted;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setListener(GpsStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no listener set, the broadcast is ignored entirely and gpsEnabled is not refreshed.
        if (locationManager != null && listener != null) {
            // Intents with any other action, or with no action, are ignored.
            if (intent.getAction() != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!hasLocationPermissions(context)) {
                    listener.onLocationPermissionMissing();
                } else {
                    // Re-read on each providers-changed broadcast, so a change to another provider
                    // still notifies the listener, possibly with an unchanged value. Inside
                    // onStateChanged, isGpsEnabled still returns the previous value.
                    boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // The listener is notified before the stored state is updated.
                    listener.onStateChanged(enabled);
                    gpsEnabled = enabled;
                }
            }
        }
    }

    /**
     * For each handled broadcast, exactly one of these two methods is called.
     */
    public interface GpsStateListener {
        void onLocationPermissionMissing();

        void onStateChanged(boolean isGpsEnabled);
    }
}
