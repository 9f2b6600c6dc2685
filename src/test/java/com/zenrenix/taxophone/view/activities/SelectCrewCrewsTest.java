/*
 * Drives the active order screen under Robolectric with both RxJava IO and computation work routed
 * to test schedulers, so polls of the order state and of the offered crews happen only when a test
 * advances those clocks. Each test seeds the shared singletons with order 77 in a chosen state. It
 * starts the screen through SelectCrewActivity.start and the Intent that call records, then
 * advances the schedulers and idles the main looper so replies reach the views. Crew requests are
 * answered by the CrewsReply shadow, which counts them and keeps the last body. setUp and tearDown
 * reset it and every singleton the tests touch, because those outlive each test.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.showsText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.runUntil;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.ui.ScreenTestSupport.CrewsReply;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.crews.SettingsStore;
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

/**
 * The active order screen follows the crews offered for its order while they are offered and the
 * screen is shown (their reply is given in the place of the request, which stops at native-lib).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "api", shadows = CrewsReply.class, qualifiers = "w360dp-h640dp")
public class SelectCrewCrewsTest {

    /**
     * Takes the place of the IO scheduler from setUp on, so IO work runs only when a test advances
     * this scheduler.
     */
    private final TestScheduler io = new TestScheduler();
    // The order state and the crews are polled on the computation scheduler's clock.
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Both handlers are installed before any screen is built, so every subscription the screen
        // makes picks up the test schedulers rather than real threads.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The reset clears the request count and last body left by an earlier test; ONE_CREW is
        // chosen after it, so every test starts from the same reply.
        CrewsReply.reset();
        CrewsReply.reply = CrewsReply.ONE_CREW;
        AuthStorage.setAuthToken("token-1");
        // The service lets the client choose a crew from the offered ones.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // Saved under the same program key just written to LastProgramKey, so both refer to the
        // one customization that allows choosing a crew.
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"allow_choose_crew\":true,\"map_type\":2}").getAsJsonObject()), "vtm-1");
    }

    @After
    public void tearDown() {
        // Singletons outlive the test, so each one touched by setUp or by the screens is restored
        // here; RxJavaPlugins goes last, after the screen timers are stopped, putting back the
        // real schedulers.
        stopScreenTimers();
        OrderController.getInstance().removeActiveOrder();
        AuthStorage.setAuthToken(null);
        CustomizationManager.getInstance().reset();
        SettingsStore.getInstance().reset();
        CrewsReply.reset();
        RxJavaPlugins.reset();
    }

    /** The order as the server's state answer makes it, cached by the app. */
    private static void cacheOrder(String state) {
        // Gson skips fields carrying any of the given java.lang.reflect.Modifier flags. The list
        // set holds only this response, so order 77 in the given state is the only cached order;
        // for example, cacheOrder("new") caches order 77 in state new.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\"}",
                        OrderForStateResponse.class)));
    }

    /** The screen opened for the active order the way the app opens it. */
    private static ActivityController<SelectCrewActivity> open(String state) {
        cacheOrder(state);
        // Id 77 matches the cached response's order_id, so the active order is the one just
        // cached.
        OrderController.getInstance().setActiveOrder(77, false, false);
        // The app's own starter runs from a throwaway host activity; the Intent it starts is read
        // back from the shadow application, so the screen gets exactly the extras the starter
        // puts.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() drives create, start and resume; the main looper is then idled so work posted
        // during them has reached the views before the test looks.
        ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The crews reply for the order reaches the content: its crew pager, and after a refusal the
     * message and the map (the Yandex stand-in keeps its placemarks), which searches again.
     */
    @Test
    public void crewsOfferedForTheOrderShowInTheContent() {
        SelectCrewActivity activity = open("waiting_confirm").get();
        View content = activity.findViewById(R.id.select_crew_content_container);
        // Before any scheduler runs, no crews have arrived, so the content shows its empty state.
        assertTrue(showsText(content, "Nearest"));
        assertTrue(showsText(content, "No cars available"));

        // Advancing both test schedulers lets the state and crews polls run; idling the main
        // looper then delivers their results to the views.
        runUntil(io, 0);
        runUntil(clock, 0);
        ShadowLooper.idleMainLooper();

        // The crews request carries only the active order's id.
        assertEquals("{\"order_id\":77}", CrewsReply.lastBody.toString());
        // The driver and car text come from the ONE_CREW reply chosen in setUp, and their arrival
        // replaces the empty message.
        assertTrue(showsText(content, "Ivan"));
        assertTrue(showsText(content, "White Kia Rio"));
        assertFalse(showsText(content, "No cars available"));

        // After the driver refused, crews are offered again: the content stops telling there are none.
        SettingsStore.getInstance().reset();
        SelectCrewActivity refused = open("driver_refused").get();
        View refusedContent = refused.findViewById(R.id.select_crew_content_container);
        assertTrue(showsText(refusedContent, "No cars available"));
        runUntil(io, 0);
        runUntil(clock, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(showsText(refusedContent, "No cars available"));
        // Exactly one placemark at latitude 55.751 is expected; comparing a list means an extra or
        // repeated placemark also fails.
        List<Double> latitudes = new ArrayList<>();
        for (PlacemarkMapObject placemark : placemarks(refused)) {
            latitudes.add(placemark.getGeometry().getLatitude());
        }
        assertEquals(Collections.singletonList(55.751), latitudes);
    }

    /** Not during the automatic search, nor in the background, nor once a crew took the order. */
    @Test
    public void crewsAreAskedForOnlyWhileOfferedAndShown() {
        // In state new no crews are asked for, even after the computation clock reaches 30.
        ActivityController<SelectCrewActivity> screen = open("new");
        runUntil(io, 0);
        runUntil(clock, 30);
        assertEquals(0, CrewsReply.requests);

        // Moving the cached order to waiting_confirm and restarting the order refresh makes crews
        // polling begin; by clock 60 two requests have been made.
        cacheOrder("waiting_confirm");
        SelectCrewActivity.startOrderRefresh(screen.get());
        runUntil(io, 30);
        runUntil(clock, 60);
        assertEquals(2, CrewsReply.requests);

        // While paused, the screen makes no request as the clock moves on to 120.
        screen.pause();
        runUntil(clock, 120);
        assertEquals(2, CrewsReply.requests);
        // runUntil is given the same 120 as during the pause, yet the count reaches 3, so the
        // extra request follows the resume itself rather than a later tick.
        screen.resume();
        runUntil(io, 120);
        runUntil(clock, 120);
        assertEquals(3, CrewsReply.requests);

        // Once a crew is assigned, the count stays at 3 through clock 180.
        cacheOrder("crew_assigned");
        SelectCrewActivity.startOrderRefresh(screen.get());
        runUntil(io, 120);
        runUntil(clock, 180);
        assertEquals(3, CrewsReply.requests);
    }

    /**
     * Each call makes a new instance, so the crew passed to setSelectedItem is never the same
     * object as the one in the pager's items; the checks read the selection back by its id.
     */
    private static CrewInfo crew(int id, String driver) {
        return new Gson().fromJson("{\"crew_id\":" + id + ",\"state\":\"free\",\"driver_name\":\"" + driver + "\"}", CrewInfo.class);
    }

    /** When the offered crews come again in another order, the crew pager stays on the chosen crew's card. */
    @Test
    public void theCrewPagerStaysOnTheChosenCrewWhenTheCrewsComeInAnotherOrder() {
        SelectCrewActivity activity = open("waiting_confirm").get();
        SelectCrewSwipePagerView pager = activity.findViewById(R.id.horizontal_swipe_stack_view);
        pager.setItems(Arrays.asList(crew(12, "Ivan"), crew(13, "Olga")));
        pager.setSelectedItem(crew(13, "Olga"));

        // Crew 13 moves from index 1 to index 0, and the pager must follow it: the current page
        // becomes 0 while the selected id stays 13.
        pager.setItems(Arrays.asList(crew(13, "Olga"), crew(12, "Ivan")));
        ShadowLooper.idleMainLooper();

        assertEquals(13, pager.getSelectedItem().getId());
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.crews_pager)).getCurrentItem());
    }
}
