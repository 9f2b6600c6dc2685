/*
 * Checks that the city-selection screen starts location updates when GPS is switched on while it
 * is open, and that pausing it stops them. The screen is opened with GPS off through its starter.
 * The test then enables the provider, delivers a providers-changed broadcast and idles the main
 * looper so the receiver runs. Registered listeners and receivers are read from the Robolectric
 * shadows before and after.
 */
package com.zenrenix.taxophone.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import com.zenrenix.taxophone.view.activities.SelectCityActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The receiver a LocationActivity screen (city selection) registers while resumed: GPS switched on
 * while the screen is open restarts its location updates; pausing the screen stops both.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsStateChangeReceiverTest {

    @Test
    public void switchingGpsOnWhileTheScreenIsOpenStartsLocationUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so only the provider state decides
        // whether updates may start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        // GPS starts disabled, which is why the listener list must still be empty right after
        // setup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The starter needs a running activity to send its intent from. The screen is then rebuilt
        // from the intent the application recorded.
        SelectCityActivity.startForNewCity(Robolectric.buildActivity(Activity.class).setup().get());
        ActivityController<SelectCityActivity> screen = Robolectric.buildActivity(SelectCityActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // (the shadow broadcasts the change as well)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The explicit broadcast and the looper idle that follows make sure the receiver has run
        // before the listener check.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Pausing must both remove the location listener and unregister the receiver; the two
        // asserts check each separately.
        screen.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof GpsStateChangeReceiver));
    }
}
