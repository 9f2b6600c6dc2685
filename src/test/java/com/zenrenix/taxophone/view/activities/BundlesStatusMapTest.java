/*
 * Tests BundlesStatusActivity for a signed-in client allowed special transport. openFor installs
 * the given TestScheduler for IO and computation, caches company settings, sets an auth token,
 * feeds the client list in through ClientInfoRepository by reflection, and starts the screen. One
 * test hands road events to the repository and then to the screen, the way the poll passes them
 * on, and checks the placemarks. The other opens the screen with map_type 0 and checks that a tap
 * on the map's place and the work that follows leave it open. tearDown undoes every singleton
 * these steps change.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.runUntil;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventResponse;

import app.auth.AuthStorage;
import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import velvadex.VelvaDexRepository;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The special transport status screen's map (the Yandex stand-in, which keeps its placemarks)
 * shows the road events the screen's poll brought.
 */
@RunWith(RobolectricTestRunner.class)
public class BundlesStatusMapTest {

    /**
     * Undoes, in one place, each piece of shared state openFor or the tests set: screen timers,
     * stored road events, clients, the auth token, settings and the Rx handlers.
     */
    @After
    public void tearDown() {
        stopScreenTimers();
        // Clears the events stored through storeVelvaDex, so a later screen does not start with
        // them already loaded.
        ReflectionHelpers.setField(VelvaDexRepository.getInstance(), "velvaDex", null);
        ClientInfoRepository.getInstance().clearClients();
        AuthStorage.setAuthToken(null);
        CustomizationManager.getInstance().reset();
        RxJavaPlugins.reset();
    }

    private static RoadEvent roadEvent(long id, double lat, double lon) {
        // Events are built through their response model, as a reply would parse them; only id and
        // coordinates are set.
        return new RoadEvent(new Gson().fromJson("{\"id\":" + id + ",\"lat\":" + lat + ",\"lon\":" + lon + "}",
                RoadEventResponse.class));
    }

    /**
     * A signed-in client with special transport opens the screen under the company settings
     * given; the screen's IO and computation work waits on the scheduler given.
     */
    private static BundlesStatusActivity openFor(TestScheduler scheduler, String customization) {
        // IO and computation share one scheduler, so a single runUntil on it moves the poll's
        // requests and any timed work forward together.
        RxJavaPlugins.setIoSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                customization).getAsJsonObject()), "vtm-1");
        // A non-null token marks the client as signed in for the screen.
        AuthStorage.setAuthToken("token-1");
        ClientInfo client = new Gson().fromJson("{\"id\":5,\"name\":\"Ivan\",\"can_use_special_transport\":true}", ClientInfo.class);
        // The client list is passed in through the repository's own callback by reflection.
        // ClassParameter names List because reflection matches the declared parameter type, not
        // ArrayList.
        ReflectionHelpers.callInstanceMethod(ClientInfoRepository.getInstance(), "onClientsFetched",
                ClassParameter.from(List.class, new ArrayList<>(Collections.singletonList(client))));

        BundlesStatusActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BundlesStatusActivity activity = Robolectric.buildActivity(BundlesStatusActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A signed-in client with special transport and road events opens the screen; the poll's
     * requests stop at native-lib here, so its reply is given where the poll puts it: into the
     * repository, then to the screen.
     */
    @Test
    public void roadEventsShowOnTheMapOnceLoaded() {
        // This scheduler is never advanced, so the poll never runs its request and no events
        // arrive on their own.
        BundlesStatusActivity activity = openFor(new TestScheduler(), "{\"map_type\":2,\"use_road_events\":true}");
        assertTrue(placemarks(activity).isEmpty());

        List<RoadEvent> events = Arrays.asList(roadEvent(1, 55.70, 37.50), roadEvent(2, 55.75, 37.60));
        // The events are stored in the repository before the screen is told about them, in the
        // same order as the poll's reply path.
        ReflectionHelpers.callInstanceMethod(VelvaDexRepository.getInstance(), "storeVelvaDex", ClassParameter.from(List.class, events));
        ReflectionHelpers.callInstanceMethod(activity, "onVelvaDexLoaded", ClassParameter.from(List.class, events));
        ShadowLooper.idleMainLooper();

        List<Double> latitudes = new ArrayList<>();
        for (PlacemarkMapObject placemark : placemarks(activity)) {
            latitudes.add(placemark.getGeometry().getLatitude());
        }
        latitudes.sort(null);
        // Two events at 55.70 and 55.75 give exactly two placemarks; sorting makes the check
        // independent of draw order.
        assertEquals(Arrays.asList(55.70, 55.75), latitudes);
    }

    /** A company whose map type is "none": the screen opens without a map and takes a finger on the map's place. */
    @Test
    public void withoutAMapTheScreenOpensAndTakesATouch() {
        TestScheduler scheduler = new TestScheduler();
        // This scheduler is kept so the test can move the screen's timed work forward after the
        // touch.
        BundlesStatusActivity activity = openFor(scheduler, "{\"map_type\":0}");

        View mapLayer = activity.findViewById(R.id.map_touchable_layer);
        long now = SystemClock.uptimeMillis();
        // A down at (10, 10) followed by an up at the same point 50 ms later forms a complete tap
        // on the layer that stands in the map's place.
        mapLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mapLayer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Timed work on the screen's scheduler and anything posted to the main looper are both
        // given a chance to run before the check.
        runUntil(scheduler, 6);
        ShadowLooper.idleMainLooper();

        // The screen must still be open after the tap and the work that followed.
        assertFalse(activity.isFinishing());
    }
}
