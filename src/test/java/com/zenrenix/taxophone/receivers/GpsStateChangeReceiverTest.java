package com.zenrenix.taxophone.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver, registered for PROVIDERS_CHANGED, tells its listener the new GPS state.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsStateChangeReceiverTest {

    @Test
    public void switchingGpsOnReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        GpsStateChangeReceiver receiver = new GpsStateChangeReceiver();
        List<Boolean> states = new ArrayList<>();
        receiver.setListener(new GpsStateChangeReceiver.GpsStateListener() {
            @Override
            public void onLocationPermissionMissing() {
                states.add(null);
            }

            @Override
            public void onStateChanged(boolean isGpsEnabled) {
                states.add(isGpsEnabled);
            }
        });
        app.registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the shadow may broadcast the change itself as well
        assertTrue(!states.isEmpty() && !states.contains(null));
        assertTrue(states.get(states.size() - 1));
        assertTrue(receiver.isGpsEnabled());
    }
}
