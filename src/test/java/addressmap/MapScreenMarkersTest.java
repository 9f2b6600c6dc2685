/*
 * The tests put crews, a departure, a selected crew, service settings and an active order into the
 * app's shared singletons. They then ask MapMarkerFactory for each MapScreenContext's markers and
 * compare the marker types in order: crew ids for crews, -100 for the departure, -103 for a stop
 * and -101 for the arrival. A last test attaches a Yandex map and counts the ripple circles it
 * draws. Because the state lives in singletons, tearDown clears it after every test.
 */
package addressmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import app.config2.CustomizationManager;
import app.crews.SettingsStore;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * Which markers each map screen gets from the data the app holds for it, and where the crew
 * search's ripple runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenMarkersTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TaxophoneTheme);

    /**
     * Clears the crews, selected crew, departure, active order and customization so that one
     * test's setup doesn't leak into the next.
     */
    @After
    public void tearDown() {
        SettingsStore.getInstance().reset();
        OrderController.getInstance().setSelectedCrew(null);
        OrderController.getInstance().setDepartureAddress(null);
        OrderController.getInstance().removeActiveOrder();
        CustomizationManager.getInstance().reset();
    }

    /** The service's settings as the app keeps them after loading. */
    private static void useSettings(String json) {
        // Both writes use the same key, vtm-1, tying the saved customization to the program stored
        // as the last one.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    private static CrewInfo crew(int id, double lat, double lon) {
        return new Gson().fromJson("{\"crew_id\":" + id + ",\"lat\":" + lat + ",\"lon\":" + lon + ",\"state\":\"free\"}", CrewInfo.class);
    }

    /** An order in the given state as the server's state answer makes it: three addresses, crew 12. */
    private static void activeOrder(String state) {
        // This Gson skips fields with the listed modifiers, unlike the plain Gson used for crews.
        // The order id 77 here is the one setActiveOrder picks below.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\","
                        + "\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":55.70,\"lon\":37.50},"
                        + "{\"address\":\"Mira 2\",\"lat\":55.72,\"lon\":37.55},{\"address\":\"Tverskaya 3\",\"lat\":55.75,\"lon\":37.60}],"
                        + "\"crew_info\":{\"crew_id\":12,\"lat\":55.71,\"lon\":37.52}}", OrderForStateResponse.class)));
        OrderController.getInstance().setActiveOrder(77, false, false);
    }

    private List<Integer> types(MapScreenContext screen) {
        List<Integer> types = new ArrayList<>();
        // The marker types come back in the factory's order, so each expected list also checks
        // ordering.
        for (MapMarkerDescriptor marker : MapMarkerFactory.createScreenMarkers(screen, context)) {
            types.add(marker.getMarkerType());
        }
        return types;
    }

    /**
     * The main screen's crews: alone on the pre-screen, with the chosen one highlighted on the
     * main screen, and with the departure (-100) while it is picked; as many as the service puts
     * on its map.
     */
    @Test
    public void mainScreenContextsShowTheCrewsAroundAndTheDepartureWhereNamed() {
        // max_driver_map 2 caps the crews shown: three are stored, and the third, crew 9, is left
        // out.
        useSettings("{\"max_driver_map\":2}");
        CrewInfo chosen = crew(7, 55.751, 37.611);
        SettingsStore.getInstance().getCrews().addAll(Arrays.asList(chosen, crew(8, 55.752, 37.612), crew(9, 55.8, 37.7)));
        AddressBeforeCreating departure = new AddressBeforeCreating("Lenina 1");
        departure.setLatitude(55.75);
        departure.setLongitude(37.61);
        OrderController.getInstance().setDepartureAddress(departure);
        // Crew 7 is both stored and selected, so it is the one highlighted on the main screen.
        OrderController.getInstance().setSelectedCrew(chosen);

        assertEquals(Arrays.asList(7, 8), types(MapScreenContext.PRE_SCREEN_CREWS));
        List<MapMarkerDescriptor> main = MapMarkerFactory.createScreenMarkers(MapScreenContext.MAIN_SCREEN_CREWS, context);
        assertEquals(Arrays.asList(true, false), Arrays.asList(main.get(0).isHighlighted(), main.get(1).isHighlighted()));
        // Picking the departure adds its -100 pin after the crews.
        assertEquals(Arrays.asList(7, 8, -100), types(MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS));
    }

    /**
     * The active order: the search shows the crews offered for it with all its addresses
     * (departure -100, stop -103, arrival -101); once ordered, its crew with the pickup, then with
     * the stops and destination.
     */
    @Test
    public void orderContextsShowTheOrderedCrewWithThePickupOrTheDestinations() {
        activeOrder("crew_assigned");
        // The offered crew 9 lives in the current crews, apart from the order's own crew 12, which
        // comes from crew_info.
        SettingsStore.getInstance().getCurrentCrews().add(crew(9, 55.73, 37.56));

        // The search lists the offered crew, then all three order addresses; the ordered crew 12
        // isn't among them.
        assertEquals(Arrays.asList(9, -100, -103, -101), types(MapScreenContext.RIPPLE_ANIMATION));
        assertEquals(Arrays.asList(12, -100), types(MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
        // Toward the destination the departure pin is gone, and the stop and arrival follow the
        // ordered crew.
        assertEquals(Arrays.asList(12, -103, -101), types(MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS));
    }

    /** Screens whose data the app does not hold (no history order, no bundle, no chat data) stay empty. */
    @Test
    public void contextsWithoutDataGetNoMarkers() {
        // A stored crew is present, yet none of these screens shows it: without an active order or
        // other data they return nothing.
        SettingsStore.getInstance().getCrews().add(crew(7, 55.751, 37.611));
        for (MapScreenContext screen : Arrays.asList(MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS,
                MapScreenContext.ORDERS_HISTORY_DETAIL, MapScreenContext.SPECIAL_TRANSPORT_HISTORY, MapScreenContext.CHAT,
                MapScreenContext.DRIVER_LOCATION, MapScreenContext.WORK_ADDRESS_WITH_ASSIGNED_TECH)) {
            assertTrue(screen.name(), types(screen).isEmpty());
        }
    }

    /**
     * On the Yandex map a refresh of an ordinary screen draws no ripple; the crew search's
     * markers come with one around the departure.
     */
    @Test
    public void onlyTheCrewSearchRipplesAroundTheDeparture() {
        // With map_type 2 the attached map contains the yandex_map_view read below.
        useSettings("{\"map_type\":2}");
        activeOrder("new");
        BaseMapView map = new OrderCreationMapSetup().attachMap(context, null);
        // The circle list is fetched once and checked after each refresh, so the assertions rely
        // on it reflecting later changes to the layer.
        List<MapObject> circles = ((MapView) map.findViewById(R.id.yandex_map_view)).getMap()
                .getMapObjectLayer("circleLayer").getObjects();

        // A plain refresh, with no ripple context set, leaves the circle layer empty.
        map.refreshMap();
        assertTrue(circles.isEmpty());
        map.setMarkersDisplayingType(MapScreenContext.RIPPLE_ANIMATION);
        // Switching to RIPPLE_ANIMATION and refreshing the markers adds exactly one circle, for
        // the new order's departure.
        map.refreshMarkers();
        assertEquals(1, circles.size());
    }
}
