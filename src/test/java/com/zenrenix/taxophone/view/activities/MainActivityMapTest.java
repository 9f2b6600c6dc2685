package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import app.config2.CustomizationManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import network.RouterClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen as the listener of its map (the Yandex stand-in, which keeps the camera and
 * draws nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {

    private final TestScheduler io = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        CustomizationManager.getInstance().reset();
        RouterClient.getInstance().setAlternativeServer(false);
        OrderController.getInstance().setDepartureAddress(null);
    }

    /** The service's settings as the app keeps them after loading: cached under the selected service. */
    private static void useSettings(String json) {
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    private static MainActivity openMainScreen() {
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String stackNames(Throwable error) {
        StringBuilder names = new StringBuilder();
        for (StackTraceElement element : error.getStackTrace()) {
            names.append(element.getMethodName()).append(' ');
        }
        return names.toString();
    }

    /** The map's stops at its first position: the pin waits for the address and the crews; the lookup stops at native-lib. */
    @Test
    public void mapStopReachesTheScreenWhosePinAwaitsTheAddressAndItsCrews() {
        useSettings("{\"map_type\":2,\"show_all_crews_on_main_screen\":true}");
        RouterClient.getInstance().setAlternativeServer(true);
        MainActivity activity = openMainScreen();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_crews_request_in_progress).getVisibility());
        LinkageError stop = assertThrows(LinkageError.class, io::triggerActions);
        assertTrue(stackNames(stop), stackNames(stop).contains("findAddresses"));
    }

    /** As the map's geocoder does it: the departure goes into the order, then the map tells the screen. */
    @Test
    public void departureGeocodedUnderThePinShowsInThePickupRowAndItsCostIsAsked() {
        MainActivity activity = openMainScreen();
        View pickupRow = activity.findViewById(R.id.departure_address_view);

        OrderController.getInstance().setDepartureAddress(new AddressBeforeCreating("Lenina 1"));
        assertFalse(hasText(pickupRow, "Lenina 1"));
        activity.onAddressGeocoded();
        ShadowLooper.idleMainLooper();

        assertTrue(hasText(pickupRow, "Lenina 1"));
        LinkageError stop = assertThrows(LinkageError.class, io::triggerActions);
        assertTrue(stackNames(stop), stackNames(stop).contains("getPreliminaryCost"));
    }
}
