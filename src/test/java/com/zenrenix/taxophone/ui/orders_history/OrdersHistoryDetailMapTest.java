/*
 * Checks that the order history detail screen, opened with a finished order already selected,
 * draws that order's three addresses as placemarks and its track as one polyline on the route
 * layer. historyOrder parses the order and its state reply from JSON, as the app would receive
 * them, and merges them through OrdersHistoryManager.applyOrderState. The test caches map
 * settings, selects the order and only then starts the screen. The selected item, the
 * customization and the Rx handlers live in singletons, so tearDown resets all three.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.placemarks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.config2.CustomizationManager;
import app.orders.OrdersHistoryManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The order history detail's map (the Yandex stand-in, which keeps its placemarks and lines) shows
 * the selected order it is opened on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryDetailMapTest {

    @After
    public void tearDown() {
        // The selected order is kept in the OrdersHistoryManager singleton and would otherwise
        // open the history screen of any later test on this order.
        OrdersHistoryManager.getInstance().setSelectedItem(null);
        // Drops the customization loaded from the cache in this test, so the next test reads its
        // own.
        CustomizationManager.getInstance().reset();
        // Removes the IO handler that returns a TestScheduler that is never advanced; left in
        // place, later tests' IO work would never run.
        RxJavaPlugins.reset();
    }

    /**
     * A finished order as the history list's reply gives it (its crew type is not among the
     * cached ones, so its name is looked up by id), with the details its state reply
     * adds (the track comes with the state, as OrderManager sets it).
     */
    private static OrdersHistoryItem historyOrder() {
        // Final, transient and static fields are skipped, so model fields declared final keep the
        // values set in their declarations or constructors instead of being filled from JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        // Both the order and its state are built from the same three points, so the placemark
        // latitudes 55.70, 55.72 and 55.75 asserted below come straight from here.
        String addresses = "\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":55.70,\"lon\":37.50},"
                + "{\"address\":\"Mira 2\",\"lat\":55.72,\"lon\":37.55},{\"address\":\"Tverskaya 3\",\"lat\":55.75,\"lon\":37.60}]";
        OrdersHistoryItem order = gson.fromJson("{\"order_id\":5,\"state\":\"finished\",\"sum\":350.0,"
                + "\"source_time\":\"20250301120000\",\"finish_time\":\"20250301123000\"," + addresses + "}", OrdersHistoryItem.class);
        // The state reply repeats order id 5 and the addresses, as a state reply for this order
        // would.
        OrderForStateResponse state = gson.fromJson("{\"order_id\":5,\"state\":\"finished\"," + addresses + "}",
                OrderForStateResponse.class);
        // Three track points are given, which is the point count the polyline must have at the end
        // of the test.
        state.setOrderTrack(new ArrayList<>(Arrays.asList(new MapGeoPosition(55.70, 37.50),
                new MapGeoPosition(55.72, 37.55), new MapGeoPosition(55.75, 37.60))));
        // Merges the state into the order before the order is selected, so the screen finds the
        // track already present.
        OrdersHistoryManager.getInstance().applyOrderState(state, order);
        return order;
    }

    /**
     * Returns whatever the map holds on the named layer; the test uses it for the route layer
     * only.
     */
    private static List<MapObject> objects(Map map, String layer) {
        return map.getMapObjectLayer(layer).getObjects();
    }

    /**
     * As the order ended screen opens it: the order selected, the history started on its detail.
     * Its departure, stop and arrival are placemarks and its driven track is the order's line once
     * the detail's refreshMap ran.
     */
    @Test
    public void detailMapShowsTheOrdersAddressesAndTrack() {
        // The screen's requests are held (they would stop at native-lib): nothing runs off the main thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        // Resetting first makes the manager read the customization saved just below rather than
        // any it already holds.
        CustomizationManager.getInstance().reset();
        // The customization is looked up under the key stored as LastProgramKey, so this value and
        // the key passed to saveCustomization must match.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"map_type\":2,\"enable_prev_display\":true}").getAsJsonObject()), "vtm-1");
        // Selected before the screen starts, because the detail is opened on whatever item is
        // selected at that moment.
        OrdersHistoryManager.getInstance().setSelectedItem(historyOrder());

        // Robolectric records the started intent instead of running it; the next line takes that
        // intent, so the screen is built with exactly the extras start put in.
        OrdersHistoryActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), true, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(OrdersHistoryActivity.class, intent).setup().get();
        // Runs the main-thread work posted during setup, including the detail's map refresh,
        // before the map is read.
        ShadowLooper.idleMainLooper();

        Map map = ((MapView) activity.findViewById(R.id.yandex_map_view)).getMap();
        List<Double> latitudes = new ArrayList<>();
        for (PlacemarkMapObject placemark : placemarks(activity)) {
            latitudes.add(placemark.getGeometry().getLatitude());
        }
        // Placemark order is not part of the contract, so the latitudes are sorted before
        // comparing, e.g. 55.75, 55.70, 55.72 becomes 55.70, 55.72, 55.75.
        latitudes.sort(null);
        assertEquals(Arrays.asList(55.70, 55.72, 55.75), latitudes);
        // Exactly one polyline is expected on the route layer; a second line or none would mean
        // the track was drawn twice or not at all.
        List<MapObject> lines = objects(map, "orderRouteLayer");
        assertEquals(1, lines.size());
        assertEquals(3, ((PolylineMapObject) lines.get(0)).getGeometry().getPoints().size());
    }
}
