/*
 * Checks the map under the active order screen and how the order's editors share the screen with
 * it, on a 360×640 dp phone with native graphics so views get real sizes and positions. Each test
 * caches order 77 with a pickup, a destination and an assigned crew position, and opens the screen
 * through SelectCrewActivity.start. It reads the map's placemarks and its private
 * markersDisplayingType through reflection. Editors are opened from the detail rows, each tap is
 * followed by idling the main looper past the cross-fade, and assertOnScreenInside checks that a
 * row lies wholly within its editor's visible bounds. The IO scheduler is a TestScheduler and one
 * test swaps the order manager singleton's field, so tearDown restores both.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.openFromDetail;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.showsText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import address.model.MapScreenContext;
import app.config2.CustomizationManager;
import app.favorite.AddressSelectionListener;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The active order screen's map (the Yandex stand-in, which keeps what it is given and draws
 * nothing) under the order content: its context follows the order's step, and the address editor's
 * "Pick on the map" picks the edited address under the pin. A phone-sized screen with real text
 * sizes, so that the content over the map's lower half shows its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectCrewMapTest {

    /**
     * Each is "lat,lon" as placemarkPlaces prints it by joining the two doubles, and matches the
     * coordinates open() puts in the order's addresses and crew_info; for example, 55.78 and 37.63
     * print as "55.78,37.63".
     */
    private static final String PICKUP = "55.751,37.617";
    private static final String DESTINATION = "55.78,37.63";
    private static final String CREW = "55.755,37.61";

    /**
     * Takes the place of the IO scheduler, so IO work waits until a test runs it with
     * requestStops.
     */
    private final TestScheduler io = new TestScheduler();
    /**
     * The manager OrderController holds before any test runs, kept so tearDown can put it back
     * after a test swaps in its own.
     */
    private OrderManager orderManager;

    /** A service with order editing (use_update_order) and the Yandex map. */
    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");
        // The reset drops any customization an earlier test left loaded; the new one is saved
        // under the same program key written to LastProgramKey.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"use_update_order\":true,\"map_type\":2,\"map_latitude\":\"55.75\",\"map_longitude\":\"37.62\"}")
                .getAsJsonObject()), "vtm-1");
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        // Restores the original manager first, then clears the edited copy and the active order so
        // the next test starts with neither.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", orderManager);
        OrderController.getInstance().setUpdatedOrder(null);
        OrderController.getInstance().removeActiveOrder();
        CustomizationManager.getInstance().reset();
        RxJavaPlugins.reset();
    }

    /** The order in the given state as the state polling caches it (its pickup's zone known), opened by its starter. */
    private static SelectCrewActivity open(String state) {
        // Gson skips fields with any of the given modifier flags. The first address is the pickup
        // and the second the destination, and crew_info gives the crew position. Each call
        // replaces the cached orders, so one test can open the screen several times in different
        // states.
        OrderForStateResponse response = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\","
                        + "\"source_time_iso8601\":\"2025-03-01T12:30:00+03:00\","
                        + "\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":55.751,\"lon\":37.617},"
                        + "{\"address\":\"Mira 10\",\"lat\":55.78,\"lon\":37.63}],"
                        + "\"crew_info\":{\"crew_id\":12,\"car_number\":\"A123BC\",\"lat\":55.755,\"lon\":37.61}}",
                        OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(response));
        OrderController.getInstance().setActiveOrder(77, false, false);
        // The departure zone is set on the active order before updateUpdatedOrder, which runs
        // last, once the active order is complete.
        OrderController.getInstance().getActiveOrder().setDepartureTimezone(new TaxophoneTimeZone(180));
        OrderController.getInstance().updateUpdatedOrder();
        // Starts through the app's starter and builds the screen from the Intent it recorded, so
        // the screen gets the starter's own extras.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static BaseMapView map(Activity activity) {
        // The map view is the first child of its container; a different child there would make
        // this cast fail.
        return (BaseMapView) ((ViewGroup) activity.findViewById(R.id.select_crew_map_container)).getChildAt(0);
    }

    private static Set<String> places(String... places) {
        // A set, so the comparison ignores order and duplicates.
        return new HashSet<>(Arrays.asList(places));
    }

    /** Where the placemarks on the map's markers layer stand. */
    private static Set<String> placemarkPlaces(Activity activity) {
        // Points print as latitude, comma, longitude: 55.751 and 37.617 give "55.751,37.617",
        // matching PICKUP. Two placemarks at one point count once.
        Set<String> places = new HashSet<>();
        for (PlacemarkMapObject placemark : placemarks(activity)) {
            Point point = placemark.getGeometry();
            places.add(point.getLatitude() + "," + point.getLongitude());
        }
        return places;
    }

    private static MapScreenContext mapContext(Activity activity) {
        // The map keeps its current context in this private field, read here by reflection.
        return ReflectionHelpers.getField(map(activity), "markersDisplayingType");
    }

    /** A tap, then the editors' cross-fade (150 ms) to its end. */
    private static void tapAndSettle(Activity activity, View view) {
        tap(activity, view);
        // 300 ms covers the 150 ms cross-fade with room to spare, so views are checked in their
        // final state.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The view is shown, has a height, and its whole rectangle on screen lies in the editor's visible bounds. */
    private static void assertOnScreenInside(String what, View view, View editor) {
        assertNotNull(what + " is not in the editor", view);
        assertTrue(what + " is not shown", view.isShown());
        // A row squeezed to zero height is treated as not on screen.
        assertTrue(what + " has no height", view.getHeight() > 0);
        Rect bounds = new Rect();
        // getGlobalVisibleRect returns false when no part of the editor is visible, which the
        // message reports with the editor's height.
        assertTrue("the editor has no visible bounds (" + editor.getHeight() + " px high)",
                editor.getGlobalVisibleRect(bounds));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The full rectangle is built from the on-screen location and size: at (0, 500) with
        // 360×60 it is (0, 500, 360, 560). Checking it as well as the visible part catches a row
        // cut off by the screen edge or a parent, whose visible part alone would still fit.
        Rect rect = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        Rect visible = new Rect();
        assertTrue(what + " has no visible part", view.getGlobalVisibleRect(visible));
        assertTrue(what + " at " + rect + " lies outside the editor's visible bounds " + bounds,
                bounds.contains(rect) && bounds.contains(visible));
    }

    /**
     * The detail's arrival row opens the address editor; its "Pick on the map", on screen in the
     * editor, opens the map search.
     */
    private static void pickArrivalOnTheMap(Activity activity) {
        // The button is checked as reachable before it is tapped, so the test fails on a hidden
        // button instead of tapping one a user could not.
        openFromDetail(activity, R.id.detail_arrival);
        View pickOnTheMap = activity.findViewById(R.id.open_map_button);
        assertOnScreenInside("\"Pick on the map\"", pickOnTheMap, activity.findViewById(R.id.suggested_addresses_view));
        tapAndSettle(activity, pickOnTheMap);
    }

    /**
     * Searched, the map shows the ripple's context with the order's pickup and destination; with
     * the crew assigned, the crew and the pickup; with the client inside, the crew and the
     * destination.
     */
    @Test
    public void eachStepGivesTheMapItsContextWithTheOrdersPlacemarks() {
        // Each open replaces the cached order and the active order, so the three screens show the
        // same order at three steps.
        SelectCrewActivity searching = open("new");
        assertTrue(map(searching) instanceof YandexMapView);
        assertTrue(map(searching).isShown());
        assertEquals(MapScreenContext.RIPPLE_ANIMATION, mapContext(searching));
        assertEquals(places(PICKUP, DESTINATION), placemarkPlaces(searching));

        // With a crew assigned, the destination leaves the map and the crew's position takes its
        // place; with the client inside, the pickup gives way to the destination.
        SelectCrewActivity assigned = open("crew_assigned");
        assertEquals(MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS, mapContext(assigned));
        assertEquals(places(PICKUP, CREW), placemarkPlaces(assigned));

        SelectCrewActivity inside = open("client_inside");
        assertEquals(MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS, mapContext(inside));
        assertEquals(places(CREW, DESTINATION), placemarkPlaces(inside));
    }

    /**
     * The pin stands over the map in ORDER_EDIT; the address the map geocodes under it (the map
     * hands it to its listener, then tells the screen, as its geocoder does; the lookup itself
     * stops at native-lib) becomes the edited arrival, and the route editor comes back showing it.
     */
    @Test
    public void anAddressGeocodedUnderThePinBecomesTheEditedArrival() {
        SelectCrewActivity activity = open("crew_assigned");
        View pin = activity.findViewById(R.id.map_position_pin);
        // Hidden until the map search opens.
        assertFalse(pin.isShown());

        pickArrivalOnTheMap(activity);
        assertTrue(pin.isShown());
        assertEquals(MapScreenContext.ORDER_EDIT, mapContext(activity));

        // The private listener is reached by reflection and given the address directly.
        AddressSelectionListener geocoded = ReflectionHelpers.getField(map(activity), "favoriteEditListener");
        geocoded.onAddressSelected(new AddressBeforeCreating("Arbat"));
        activity.onAddressGeocoded();
        // The cross-fade back to the route editor is idled out before the checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        assertFalse(pin.isShown());
        // The map returns to the context of the crew_assigned step.
        assertEquals(MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS, mapContext(activity));
        View routeEditor = activity.findViewById(R.id.menu_track_list_view);
        assertTrue(routeEditor.isShown());
        assertTrue(hasText(routeEditor, "Lenina 1"));
        assertOnScreenInside("the picked arrival", viewWithText(routeEditor, "Arbat"), routeEditor);
        // The old arrival is gone, which shows the picked address replaced it rather than being
        // added as another stop.
        assertFalse(hasText(routeEditor, "Mira 10"));
    }

    /**
     * Back closes the map search with the arrival as it was; the next back closes the route editor
     * it came back to (the content's close action), leaving the order unsent.
     */
    @Test
    public void backClosesTheMapSearchAndLeavesTheArrivalAsItWas() {
        SelectCrewActivity activity = open("crew_assigned");
        pickArrivalOnTheMap(activity);

        // The first back leaves the map search without picking, so the route editor still lists
        // the original arrival.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(activity.findViewById(R.id.map_position_pin).isShown());
        assertEquals(MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS, mapContext(activity));
        View routeEditor = activity.findViewById(R.id.menu_track_list_view);
        assertTrue(routeEditor.isShown());
        assertTrue(hasText(routeEditor, "Mira 10"));

        // The second back closes only the route editor: the activity stays open and the detail
        // shows the arrival unchanged.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        assertFalse(routeEditor.isShown());
        assertTrue(activity.findViewById(R.id.order_detail_view).isShown());
        assertTrue(hasText(activity.findViewById(R.id.order_detail_view), "Mira 10"));
    }

    /**
     * The content lies over the map's lower half; its header unfolds it over the whole map and
     * folds it back, and an editor opens with it unfolded and keeps it so.
     */
    @Test
    public void theHeaderFoldsTheContentOverTheMapAndEditorsOpenUnfolded() {
        SelectCrewActivity activity = open("crew_assigned");
        View mapArea = activity.findViewById(R.id.select_crew_map_area);
        View header = activity.findViewById(R.id.detail_header);
        // Folded, the map area has room; unfolding takes all of it, so its height drops to 0, and
        // a second tap gives the room back.
        assertTrue(mapArea.getHeight() > 0);

        tapAndSettle(activity, header);
        assertEquals(0, mapArea.getHeight());
        tapAndSettle(activity, header);
        assertTrue(mapArea.getHeight() > 0);

        // Opening an editor unfolds the content over the whole map, shown by the map area's height
        // going back to 0.
        openFromDetail(activity, R.id.detail_edit_addresses);
        assertTrue(activity.findViewById(R.id.menu_track_list_view).isShown());
        assertEquals(0, mapArea.getHeight());
    }

    /**
     * On this small phone, an open editor gets the content's room over the crew views it hides:
     * searched for a crew and with the crew assigned, the route editor shows both the departure
     * and the arrival rows inside its visible bounds, and the address editor's "Pick on the map"
     * opens the map search while searched too (the tests above pick with the crew assigned).
     */
    @Test
    public void anOpenEditorShowsItsRowsOnTheSmallPhone() {
        // Both a searching and an assigned order must fit both address rows inside the route
        // editor's visible bounds.
        for (String state : new String[] {"new", "crew_assigned"}) {
            SelectCrewActivity activity = open(state);
            openFromDetail(activity, R.id.detail_edit_addresses);
            View routeEditor = activity.findViewById(R.id.menu_track_list_view);
            assertOnScreenInside(state + ": the departure row", viewWithText(routeEditor, "Lenina 1"), routeEditor);
            assertOnScreenInside(state + ": the arrival row", viewWithText(routeEditor, "Mira 10"), routeEditor);
        }

        // A fresh searching screen, so the map search is also opened from state new.
        SelectCrewActivity searching = open("new");
        pickArrivalOnTheMap(searching);
        assertTrue(searching.findViewById(R.id.map_position_pin).isShown());
        assertEquals(MapScreenContext.ORDER_EDIT, mapContext(searching));
    }

    /** State new: the time editor shows each hour row, sends the hour tapped, and "Looking for a car" is back. */
    @Test
    public void theTimeEditorShowsItsHourWheelAndDoneSendsTheTurnedHour() throws InterruptedException {
        // A one-element array lets the anonymous manager record the body it receives, since an
        // inner class can only capture an effectively final local.
        JsonObject[] sent = new JsonObject[1];
        // The swapped-in manager answers updateOrder with an empty result; tearDown restores the
        // original.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public UpdatedOrder.UpdateResult updateOrder(JsonObject body) {
                sent[0] = body;
                return new UpdatedOrder.UpdateResult();
            }
        });
        SelectCrewActivity activity = open("new");
        openFromDetail(activity, R.id.detail_time);
        MenuSelectPreOrderView editor = activity.findViewById(R.id.pre_order_view);
        ViewGroup picker = activity.findViewById(R.id.requirements_datetime);
        // The picker's first child holds the day rows and its second the hour rows.
        ViewGroup hours = (ViewGroup) picker.getChildAt(1);
        for (int row = 0; row < hours.getChildCount(); row++) {
            assertOnScreenInside("hour row " + row, hours.getChildAt(row), editor);
        }
        tap(activity, ((ViewGroup) picker.getChildAt(0)).getChildAt(3)); // the next day: no hour is too early there
        // The editor's time after choosing the next day is the reference for measuring the hour
        // change.
        OffsetDateTime picked = OffsetDateTime.parse(editor.getUpdatedOrder().getSourceTimeIso());
        // Tapping hour row 3 turns the wheel by one step, so the text that row had moves to row 2.
        String nextHour = ((TextView) hours.getChildAt(3)).getText().toString();
        tap(activity, hours.getChildAt(3));
        assertEquals(nextHour, ((TextView) hours.getChildAt(2)).getText().toString());

        tapAndSettle(activity, activity.findViewById(R.id.select_crew_footer_button));
        OffsetDateTime edited = OffsetDateTime.parse(OrderController.getInstance().getUpdatedOrder().getSourceTimeIso());
        // floorMod keeps a turn past midnight on the same date within one day: 23:00 to 00:00
        // gives -1380 minutes, and floorMod(-1380, 1440) is 60.
        assertEquals("the hour turned by one", 60, Math.floorMod(Duration.between(picked, edited).toMinutes(), 1440));
        // The IO work runs off the main thread, as in the app (the history database refuses the main thread).
        Thread ioThread = new Thread(() -> requestStops(io));
        ioThread.start();
        ioThread.join();
        ShadowLooper.idleMainLooper();
        // The sent body names the active order, and the screen leaves the editor for the searching
        // message.
        assertEquals(77, sent[0].get("order_id").getAsLong());
        assertFalse(editor.isShown());
        assertTrue(showsText(activity.findViewById(R.id.info_message), "Looking for a car"));
    }
}
