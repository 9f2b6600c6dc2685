/*
 * Drives MainActivity under Robolectric through its map and its crew dialog. Every IO scheduler
 * request returns one TestScheduler, so network work the screen queues runs only when a test
 * drains it with requestStops, which reports the requests that were reached. Each test caches
 * service settings with useSettings before calling openMainScreen, because the screen reads them
 * while it is being created. OrderController, SettingsStore, CustomizationManager, RouterClient,
 * AuthStorage, GarlaVexManager and AddressSearchManager are singletons that keep state between
 * tests, so tearDown resets them, and tests that replace a field put it back in finally. The map
 * movement tests also swap in a computation TestScheduler so they can step the map's movement by
 * hand.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tapPlacemark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import address.model.MapMarkerDescriptor;
import addressmap.MapMarkerFactory;
import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.crews.SettingsStore;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.search2.AddressSearchManager;
import app.storage.CacheProvider;
import network.RouterClient;

import io.reactivex.Single;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.PublishSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The main screen as the listener of its map (the Yandex stand-in, which keeps the camera and
 * draws nothing) and as the host of the crew dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {

    /**
     * One scheduler serves all IO work of a test, and its queued actions stay pending until
     * requestStops drains them, which keeps the order of requests deterministic.
     */
    private final TestScheduler io = new TestScheduler();

    @Before
    public void setUp() {
        // This is installed before any screen opens, so the subscriptions made during setup take
        // the test scheduler rather than real background threads.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // No settings carried over: an earlier test's screen left its order-state polling running on
        // RxJava's own thread, and a poll can load that test's settings again after its tear-down.
        CustomizationManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        // Timers are stopped first so that nothing polls while the singletons below are reset.
        // RxJavaPlugins.reset then restores the real schedulers and drops any error handler a test
        // installed.
        stopScreenTimers();
        RxJavaPlugins.reset();
        AuthStorage.setAuthToken(null);
        CustomizationManager.getInstance().reset();
        RouterClient.getInstance().setAlternativeServer(false);
        SettingsStore.getInstance().reset();
        // The selected crew and the departure address live in the OrderController singleton, and
        // the next test's screen would otherwise start with them.
        OrderController.getInstance().setSelectedCrew(null);
        OrderController.getInstance().setDepartureAddress(null);
    }

    /** The service's settings as the app keeps them after loading: cached under the selected service. */
    private static void useSettings(String json) {
        // The reset makes the manager drop settings it already holds, so the cache entry written
        // below is what the screen gets. The key stored under LastProgramKey must equal the key
        // the customization is saved under, or the screen finds no settings for the selected
        // service.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    /**
     * MainActivity.launch is called from a plain Activity so that its Intent can be read from the
     * application's started activities. The assertion checks that the Intent targets MainActivity,
     * and the screen is then built from that same Intent so the extras launch set reach onCreate.
     * Idling the main looper runs the callbacks posted during setup before the test looks at any
     * view.
     */
    private static MainActivity openMainScreen() {
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The map's stops at its first position: the pin waits for the address and the crews; the lookup stops at native-lib. */
    @Test
    public void mapStopReachesTheScreenWhosePinAwaitsTheAddressAndItsCrews() {
        useSettings("{\"map_type\":2,\"show_all_crews_on_main_screen\":true}");
        // The server choice is set before the screen opens because the screen reads it during
        // setup, and tearDown turns it off again.
        RouterClient.getInstance().setAlternativeServer(true);
        MainActivity activity = openMainScreen();

        // A visible progress indicator means the crews request is still queued on the IO scheduler
        // and has not answered yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_crews_request_in_progress).getVisibility());
        // Draining the queue runs the startup requests. findAddresses among the stops shows that
        // the screen asked for the address of the map's first position.
        String stops = requestStops(io);
        assertTrue(stops, stops.contains("findAddresses"));
    }

    /** As the map's geocoder does it: the departure goes into the order, then the map tells the screen. */
    @Test
    public void departureGeocodedUnderThePinShowsInThePickupRowAndItsCostIsAsked() {
        MainActivity activity = openMainScreen();
        View pickupRow = activity.findViewById(R.id.departure_address_view);

        // The address reaches OrderController before the screen is told about it, and the first
        // assertion shows that the row does not follow the controller by itself: only
        // onAddressGeocoded makes the screen read the address.
        OrderController.getInstance().setDepartureAddress(new AddressBeforeCreating("Lenina 1"));
        assertFalse(hasText(pickupRow, "Lenina 1"));
        activity.onAddressGeocoded();
        ShadowLooper.idleMainLooper();

        assertTrue(hasText(pickupRow, "Lenina 1"));
        // The IO queue is drained only after the row updated, which shows that the geocoded
        // departure also queued a preliminary cost request.
        String stops = requestStops(io);
        assertTrue(stops, stops.contains("getPreliminaryCost"));
    }

    /**
     * Builds a free crew through Gson, the way a server reply is parsed, and adds it to
     * SettingsStore's crew list, which tearDown clears. Its position (55.751, 37.611) lies next to
     * the departure (55.75, 37.61) used in the crew test.
     */
    private static CrewInfo crewNearby() {
        CrewInfo crew = new Gson().fromJson("{\"crew_id\":12,\"lat\":55.751,\"lon\":37.611,\"state\":\"free\"}", CrewInfo.class);
        SettingsStore.getInstance().getCrews().add(crew);
        return crew;
    }

    /**
     * Looks the dialog up by the tag the screen gives it. The result is null both when no dialog
     * was shown and after it was dismissed, and the tests use that to tell "closed" from "open".
     */
    private static DialogFragment crewDialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG");
    }

    /** A crew's placemark tapped on the map opens the crew dialog; its "create" sends the order with that crew (stops at native-lib). */
    @Test
    public void crewTappedOnTheMapIsOrderedFromTheCrewDialog() {
        useSettings("{\"map_type\":2,\"max_driver_map\":5,\"display_choose_crew_on_main_screen\":true}");
        CrewInfo crew = crewNearby();
        AddressBeforeCreating departure = new AddressBeforeCreating("Lenina 1");
        departure.setLatitude(55.75);
        departure.setLongitude(37.61);
        // The departure gets coordinates and is set before the screen opens, so the screen starts
        // with a pickup that has a position.
        OrderController.getInstance().setDepartureAddress(departure);
        // The service the loading screen selected: the menu starts on its main screen, whose map shows the crews.
        VtmInfo service = new VtmInfo("vtm-1");
        service.setSelected(true);
        GarlaVexInfo services = new GarlaVexInfo();
        services.setVtmList(new ArrayList<>(Collections.singletonList(service)));
        // GarlaVexManager keeps its group in a private field. Setting it directly makes vtm-1 the
        // selected service without a load, and the finally block sets it back to null so later
        // tests see no group.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", services);
        try {
            MainActivity activity = openMainScreen();
            // The token is set after the screen opened but before the tap, so it is present when
            // the order is created from the dialog.
            AuthStorage.setAuthToken("token-1");

            tapPlacemarkOf(activity, crew);
            Dialog dialog = crewDialog(activity).getDialog();
            // The tap is dispatched through the dialog's own decor view, because the create button
            // lives in the dialog's window and not in the activity's.
            tap(dialog.getWindow().getDecorView(), dialog.findViewById(R.id.create_order));

            // After "create", the dialog is gone and an order is in progress. assertSame shows
            // that the crew instance behind the tapped placemark is the one the controller now
            // holds as the selected crew.
            assertNull(crewDialog(activity));
            assertTrue(activity.isOrderInProgress());
            assertSame(crew, OrderController.getInstance().getSelectedCrew());
            String stops = requestStops(io);
            assertTrue(stops, stops.contains("createOrder"));
        } finally {
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        }
    }

    /** A finger on the crew's placemark: the map (the engine's part, not in the stand-in) tells the placemark's tap listeners. */
    private static void tapPlacemarkOf(MainActivity activity, CrewInfo crew) {
        // Placemarks are matched by exact double equality, so only one carrying the crew's
        // latitude and longitude unchanged qualifies. Every match is tapped, and |= makes the
        // assertion fail only when no matching placemark accepted the tap.
        boolean tapped = false;
        for (PlacemarkMapObject placemark : placemarks(activity)) {
            if (placemark.getGeometry().getLatitude() == crew.getLatitude()
                    && placemark.getGeometry().getLongitude() == crew.getLongitude()) {
                tapped |= tapPlacemark(placemark);
            }
        }
        assertTrue("no placemark of the crew takes the tap", tapped);
    }

    /** Only crew markers open it, and only where the service lets crews be chosen on the main screen. */
    @Test
    public void crewDialogOpensOnlyForCrewsWhereTheServiceOffersThem() {
        // Settings were reset in setUp and do not enable crew choice, so a real crew marker opens
        // no dialog.
        CrewInfo crew = crewNearby();
        MainActivity activity = openMainScreen();
        activity.onMarkerSelected(MapMarkerFactory.createCrewMarker(crew, activity));
        ShadowLooper.idleMainLooper();
        assertNull(crewDialog(activity));

        // With crew choice enabled, a descriptor whose type differs from the crew factory's still
        // opens nothing, so both the setting and the marker type are needed.
        useSettings("{\"display_choose_crew_on_main_screen\":true}");
        MapMarkerDescriptor departurePin = new MapMarkerDescriptor();
        departurePin.setMarkerType(-100);
        activity.onMarkerSelected(departurePin);
        ShadowLooper.idleMainLooper();
        assertNull(crewDialog(activity));
    }

    /**
     * The lookup of one map stop fails (a network error); the map goes on looking up the next
     * stop, whose address becomes the departure.
     */
    @Test
    public void aFailedLookupLeavesTheNextMapStopGeocoded() {
        useSettings("{\"map_type\":2}");
        // Replaces the singleton with a search that fails for latitude 55.75 and otherwise answers
        // a one-address list. For 55.76, for example, it answers "Stop at 55.76". The finally
        // block clears the static instance again so later tests do not get this one.
        ReflectionHelpers.setStaticField(AddressSearchManager.class, "instance", new AddressSearchManager() {
            @Override
            public Single findAddressesAsync(GeoPosition search) {
                return search.getLatitude() == 55.75 ? Single.error(new IOException("network down"))
                        : Single.just(new ArrayList<>(Collections.singletonList(new SuggestedAddress("Stop at " + search.getLatitude()))));
            }
        });
        try {
            MainActivity activity = openMainScreen();
            // Drains the startup requests first, so the loop below deals only with the lookups of
            // its own stops.
            requestStops(io);
            ShadowLooper.idleMainLooper();
            // positionSubject is the map's private stream of positions, and pushing into it plays
            // the part of the map stopping at a place. Each stop gets its geocode start time
            // before it is pushed.
            PublishSubject<MapGeoPosition> stops = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(activity, "mapView"), "positionSubject");
            for (double latitude : new double[]{55.75, 55.76}) {
                MapGeoPosition stop = new MapGeoPosition(latitude, 37.61);
                stop.setGeocodeStartTime(System.currentTimeMillis());
                stops.onNext(stop);
                // Draining after each stop makes the first lookup fail before the second stop is
                // pushed. The final title shows that the failure did not end the map's stream.
                requestStops(io);
                ShadowLooper.idleMainLooper();
            }

            assertEquals("Stop at 55.76", OrderController.getInstance().getDepartureAddress().getTitle());
        } finally {
            ReflectionHelpers.setStaticField(AddressSearchManager.class, "instance", null);
        }
    }

    /**
     * The pin is put on one place and, before the map got there, on another: the map ends on the
     * second place and stays there.
     */
    @Test
    public void aPinMovedAgainBeforeTheMapArrivedLeavesTheMapOnTheSecondPlace() {
        // With a computation TestScheduler, the map's movement advances only in the 100 ms steps
        // of the loop below. Each step is followed by idling the main looper so that posted camera
        // updates are applied, and 50 steps give 5 seconds of scheduler time.
        TestScheduler computation = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computation);
        useSettings("{\"map_type\":2}");
        MainActivity activity = openMainScreen();
        BaseMapView map = ReflectionHelpers.getField(activity, "mapView");

        // Both positions are set without any time passing, so the second arrives while the move to
        // the first is still pending.
        map.setPinPosition(new MapGeoPosition(55.70, 37.50));
        map.setPinPosition(new MapGeoPosition(55.80, 37.70));
        for (int tick = 0; tick < 50; tick++) {
            computation.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }

        Point target = ((MapView) activity.findViewById(R.id.yandex_map_view)).getMap().getCameraPosition().getTarget();
        // Only the longitude is checked. The first place's 37.50 and the second's 37.70 are far
        // apart for the 0.001 tolerance, so a camera left on the first place fails.
        assertEquals(37.70, target.getLongitude(), 0.001);
    }

    /** The screen closes while its map still moves to the pin (the screen's onDestroy destroys the map): nothing moves the closed map. */
    @Test
    public void theMapDestroyedWhileMovingToThePinIsLeftAlone() {
        TestScheduler computation = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computation);
        useSettings("{\"map_type\":2}");
        MainActivity activity = openMainScreen();
        BaseMapView map = ReflectionHelpers.getField(activity, "mapView");

        // Collects only the causes of OnErrorNotImplementedException, which RxJava reports when a
        // subscription without an error callback receives an error. Other errors that reach the
        // handler are ignored.
        List<Throwable> crashes = new ArrayList<>();
        // What the app would crash on: an error the map's own subscription does not handle.
        RxJavaPlugins.setErrorHandler(error -> {
            if (error instanceof OnErrorNotImplementedException) {
                crashes.add(error.getCause());
            }
        });
        // The pin is set and the map is destroyed before any scheduler time passes. One second
        // then runs the pending movement, and an empty list shows that it ended without an
        // unhandled error.
        map.setPinPosition(new MapGeoPosition(55.70, 37.50));
        map.onDestroy();
        computation.advanceTimeBy(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.emptyList(), crashes);
    }
}
