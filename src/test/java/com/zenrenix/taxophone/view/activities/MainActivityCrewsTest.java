/*
 * Exercises MainActivity's crew polling and map markers with two TestSchedulers, io for requests
 * and clock for the computation-scheduler poll. CrewsReply is registered as a shadow in @Config
 * and answers the crews request and counts calls. Robolectric applies shadows only to instrumented
 * classes, which is why the api package is listed. Helpers cache settings, select a service in
 * GarlaVexManager by reflection, and open the screen through its launch intent before settling the
 * looper. Tests cover crews shown in the menu's list and as placemarks, poll timing across pause
 * and resume, and which MapScreenContext the map view holds at each menu step.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.showsText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.runUntil;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tapPlacemark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonParser;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.ScreenTestSupport.CrewsReply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import address.model.MapScreenContext;
import app.dialog.SelectCrewDialog;
import app.config2.CustomizationManager;
import app.crews.SettingsStore;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen follows the crews available for the order being made while it is shown (their
 * reply is given in the place of the request, which stops at native-lib), and its map shows the
 * markers of the menu's step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "api", shadows = CrewsReply.class)
public class MainActivityCrewsTest {

    /**
     * Requests run only when a test advances this scheduler, so each reply arrives at a point the
     * test chooses.
     */
    private final TestScheduler io = new TestScheduler();
    // The crews are polled on the computation scheduler's clock.
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Clears the request count and reply left from earlier tests, then answers every request
        // with a single crew.
        CrewsReply.reset();
        CrewsReply.reply = CrewsReply.ONE_CREW;
    }

    /**
     * Resets every singleton the tests change: timers, Rx handlers, the shadow's reply and count,
     * settings, the selected crew and the selected service group.
     */
    @After
    public void tearDown() {
        stopScreenTimers();
        RxJavaPlugins.reset();
        CrewsReply.reset();
        CustomizationManager.getInstance().reset();
        SettingsStore.getInstance().reset();
        OrderController.getInstance().setSelectedCrew(null);
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
    }

    /** The service's settings as the app keeps them after loading: cached under the selected service. */
    private static void useSettings(String json) {
        // Resetting makes the manager read the settings saved below instead of keeping earlier
        // ones; it is called again for each new screen in a test.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    /**
     * Returns the controller instead of the activity, so a test can pause and resume the screen.
     */
    private static ActivityController<MainActivity> openMainScreen() {
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return screen;
    }

    /** Lets the menu's posted work and its animations finish. */
    private static void settle() {
        // Three one-second idles advance the looper clock step by step, so work posted by other
        // posted work, and animations started by it, also finish.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The service selected on the loading screen: the menu starts on its first step for it. */
    private static void selectService() {
        // The service id matches the key the settings are cached under, so the selected service
        // and its settings belong together.
        VtmInfo service = new VtmInfo("vtm-1");
        service.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(Collections.singletonList(service)));
        // Set by reflection because the group is normally loaded on the loading screen, which this
        // test does not open.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
    }

    private static MapScreenContext mapContext(MainActivity activity) {
        // The map view is the first child of its container; its markersDisplayingType field tells
        // which markers the current step shows.
        View map = ((ViewGroup) activity.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        return ReflectionHelpers.getField(map, "markersDisplayingType");
    }

    /**
     * The crews reply, given while the menu's crew list is open, shows in that list and as
     * placemarks on the map; a tap on a crew's placemark opens the crew dialog.
     */
    @Test
    public void crewsRepliedWhileTheScreenIsShownShowOnTheMapAndInTheMenusCrewList() {
        selectService();
        useSettings("{\"map_type\":2,\"max_driver_map\":5,\"display_choose_crew_on_main_screen\":true}");
        MainActivity activity = openMainScreen().get();
        // Opens the menu's crew list before any reply has arrived.
        MainActivity.getMainScreen(activity).onCrewSelectionRequested();
        settle();
        // Text is searched from the list's root view, so the empty-state text and the crew rows
        // are both found wherever they sit in that hierarchy.
        View crewList = activity.findViewById(R.id.available_crews_recycler_view).getRootView();
        // With no reply yet, the list shows its empty state and the map has no markers.
        assertTrue(showsText(crewList, "No cars available"));
        assertTrue(placemarks(activity).isEmpty());

        // io is advanced first so the request runs and gets CrewsReply's answer; then the poll's
        // clock is run, and the looper delivers the result to the screen.
        runUntil(io, 0);
        runUntil(clock, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, CrewsReply.requests);
        assertTrue(showsText(crewList, "Ivan"));
        assertTrue(showsText(crewList, "White Kia Rio"));
        List<PlacemarkMapObject> placemarks = placemarks(activity);
        assertEquals(1, placemarks.size());
        PlacemarkMapObject crew = placemarks.get(0);
        // The crew's placemark sits at the crew's position from the reply, compared within 1e-9.
        assertEquals(55.751, crew.getGeometry().getLatitude(), 1e-9);
        assertEquals(37.611, crew.getGeometry().getLongitude(), 1e-9);

        tapPlacemark(crew);
        // The crew dialog is found by its fragment tag, and its window is searched for the crew's
        // text.
        SelectCrewDialog dialog = (SelectCrewDialog) activity.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG");
        assertTrue(showsText(dialog.getDialog().getWindow().getDecorView(), "A123"));
    }

    /** Asked for at once and every 30 s while the screen is shown; not while it is in the background. */
    @Test
    public void crewsAreAskedForOnlyWhileTheScreenIsShown() {
        ActivityController<MainActivity> screen = openMainScreen();
        runUntil(io, 0);
        // Worked timing: one request is made when the screen opens, and one more at 30 s on the
        // clock, giving 2.
        runUntil(clock, 30);
        assertEquals(2, CrewsReply.requests);

        // While paused, running the clock to 90 s adds no request, so the count stays at 2.
        screen.pause();
        runUntil(clock, 90);
        assertEquals(2, CrewsReply.requests);

        // Resuming asks again at once, which brings the count to exactly 3 by the time of the
        // check.
        screen.resume();
        runUntil(io, 0);
        runUntil(clock, 90);
        assertEquals(3, CrewsReply.requests);
    }

    /** The pre-screen's crews, the crews around the departure being picked, then the main screen's. */
    @Test
    public void theMapShowsTheMarkersOfTheMenusStep() {
        selectService();
        // With estimate_is_final set, the screen opens on the pre-screen crews step.
        useSettings("{\"map_type\":2,\"estimate_is_final\":true}");
        assertEquals(MapScreenContext.PRE_SCREEN_CREWS, mapContext(openMainScreen().get()));

        // The same singletons get new settings, and a second screen is opened under them.
        useSettings("{\"map_type\":2}");
        MainActivity activity = openMainScreen().get();
        assertEquals(MapScreenContext.MAIN_SCREEN_CREWS, mapContext(activity));
        // Tapping the departure address switches the map to the crews around the departure being
        // picked.
        tap(activity, activity.findViewById(R.id.departure_address_view));
        settle();
        assertEquals(MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, mapContext(activity));
        // Going back returns the map to the main screen's crews.
        activity.onBackPressed();
        settle();
        assertEquals(MapScreenContext.MAIN_SCREEN_CREWS, mapContext(activity));
    }
}
