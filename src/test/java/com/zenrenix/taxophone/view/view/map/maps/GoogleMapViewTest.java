/*
 * Checks that the Google map view keeps a highlighted crew's marker across a refresh in ripple
 * mode. The map delegate and the SDK's descriptor factory are Java proxies whose calls all land in
 * answer. answer counts the markers added and makes each marker proxy report the position it was
 * added at. A shadow empties the view's static initializer so the class can load, and each test
 * first puts an active order with a route into the OrderController and CreatedOrders singletons,
 * which tearDown clears.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import addressmap.MapMarkerFactory;
import app.order.OrderController;

/**
 * The Google map's markers, on a map whose camera stands at a given zoom and which counts the
 * markers it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrenix.taxophone.view.view.map.maps", shadows = GoogleMapViewTest.WithoutNativeLib.class)
public class GoogleMapViewTest {

    /** The class loads native-lib, which is not here; the map's own code needs nothing from it. */
    @Implements(GoogleMapView.class)
    public static class WithoutNativeLib extends ShadowViewGroup {
        /**
         * Robolectric runs this in place of GoogleMapView's static block; that works only because
         * the view's package is listed in instrumentedPackages.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /**
     * Wrapped in the app theme so theme attributes resolve for the map view and for the crew
     * marker built with this context.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TaxophoneTheme);
    /**
     * Counts addMarker calls; JUnit creates a new instance for each test, so the count starts at 0
     * every time.
     */
    private int addedMarkers;

    @After
    public void tearDown() {
        OrderController.getInstance().removeActiveOrder();
    }

    /** Answers the SDK's calls with plain values; a marker keeps the position it was added at. */
    private Object answer(Class<?> type, Object proxy, String name, Object[] args, LatLng position) {
        // Zoom 13 keeps the camera below 14, the range in which the crew search screen draws a
        // crew highlighted.
        if (name.equals("getCameraPosition")) return new CameraPosition(new LatLng(55.70, 37.50), 13f, 0f, 0f);
        if (name.equals("addMarker")) {
            // Each added marker becomes its own zzah proxy whose calls come back here with the
            // marker's position captured, so any of its methods returning LatLng gives the place
            // it was added at.
            addedMarkers++;
            LatLng at = ((MarkerOptions) args[0]).getPosition();
            return Proxy.newProxyInstance(zzah.class.getClassLoader(), new Class<?>[]{zzah.class},
                    (p, m, a) -> answer(m.getReturnType(), p, m.getName(), a, at));
        }
        if (type == LatLng.class) return position;
        // Strings and ints come from the proxy's identity hash. Each marker gets a distinct id,
        // "m" followed by that number, and a hashCode that stays the same for the same proxy.
        if (type == String.class) return "m" + System.identityHashCode(proxy);
        if (type == int.class) return System.identityHashCode(proxy);
        // True only for a one-argument call that passes the proxy itself, so equals holds just for
        // the same marker and other boolean queries answer false.
        if (type == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
        if (type == float.class) return 0f;
        // Calls expecting an IObjectWrapper get one around a fresh Object; every other call, void
        // ones included, gets null.
        if (type == com.google.android.gms.dynamic.IObjectWrapper.class) return ObjectWrapper.wrap(new Object());
        return null;
    }

    private GoogleMapView rippleMap() {
        // The descriptor factory is handed a zzi proxy with no position, so calls to it also go
        // through answer.
        BitmapDescriptorFactory.zza((zzi) Proxy.newProxyInstance(zzi.class.getClassLoader(), new Class<?>[]{zzi.class},
                (p, m, a) -> answer(m.getReturnType(), p, m.getName(), a, null)));
        GoogleMapView view = new GoogleMapView(context);
        // The field is assigned directly with a GoogleMap over a delegate proxy, so every map call
        // the view makes ends in answer.
        view.googleMap = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (p, m, a) -> answer(m.getReturnType(), p, m.getName(), a, null)));
        // Ripple animation is the crew search screen's display type, the mode this test covers.
        view.setMarkersDisplayingType(MapScreenContext.RIPPLE_ANIMATION);
        return view;
    }

    /** An order being searched for, with a route of two points. */
    private static void activeOrderWithRoute() {
        // Parses one order, id 77 in state new_order with two addresses. This Gson instance skips
        // fields by the given modifier bits in place of its default exclusions.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"new_order\",\"source_time\":\"20250301123000\","
                        + "\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":55.70,\"lon\":37.50},"
                        + "{\"address\":\"Mira 2\",\"lat\":55.72,\"lon\":37.55}]}", OrderForStateResponse.class)));
        // The active order id matches the parsed order's 77, and the track repeats the two address
        // points as the route.
        OrderController.getInstance().setActiveOrder(77, false, false);
        OrderController.getInstance().setActiveOrderTrack(new MapGeoPosition[]{new MapGeoPosition(55.70, 37.50), new MapGeoPosition(55.72, 37.55)});
    }

    /**
     * Builds a new list and a new descriptor on each call for the same crew at the same
     * coordinates, so the second showMarkers receives an equal crew but not the same objects.
     */
    private List<MapMarkerDescriptor> crews() {
        CrewInfo crew = new Gson().fromJson("{\"crew_id\":12,\"lat\":55.71,\"lon\":37.52,\"state\":\"free\"}", CrewInfo.class);
        List<MapMarkerDescriptor> list = new ArrayList<>();
        list.add(MapMarkerFactory.createSelectedCrewMarker(crew, false, context));
        return list;
    }

    /**
     * On the crew search screen below zoom 14 a crew is drawn highlighted; a refresh of the crews
     * with the same crew at the same place keeps its marker (and its animation) instead of drawing
     * it anew.
     */
    @Test
    public void rippleRefreshKeepsAHighlightedCrew() {
        activeOrderWithRoute();
        GoogleMapView view = rippleMap();

        // The first call adds the crew's marker and the second brings the same crew again; a count
        // of 1 shows that no second addMarker reached the map.
        view.showMarkers(crews(), false);
        view.showMarkers(crews(), false);

        assertEquals(1, addedMarkers);
    }
}
