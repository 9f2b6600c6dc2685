/*
 * The tests check how MapMarkerDescriptor decides that two markers are the same, how a
 * RouteMarkerDescriptor compares and picks its colour, and when a crew marker counts as having
 * reached its next key point.
 */
package address.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

/**
 * How the map views tell markers apart and draw routes.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMarkerDescriptorTest {

    private static MapMarkerDescriptor marker(int type, double lat, double lon) {
        MapMarkerDescriptor marker = new MapMarkerDescriptor();
        marker.setMarkerType(type);
        marker.setPosition(new LatLng(lat, lon));
        return marker;
    }

    @Test
    public void intermediatePinsAreTheSameMarkerWhenTheyRoundToOnePoint() {
        // Type -103 markers are compared by position: these two latitudes differ only in the
        // seventh decimal and count as one marker.
        MapMarkerDescriptor pin = marker(-103, 55.123451, 37.5);
        MapMarkerDescriptor near = marker(-103, 55.1234512, 37.5);
        assertEquals(pin, near);
        // Equal markers must also hash alike, or a set or map would keep both pins.
        assertEquals(pin.hashCode(), near.hashCode());
        // A point about 0.0001 degrees further north is already a different marker.
        assertNotEquals(pin, marker(-103, 55.12355, 37.5));
        // any other kind is one marker per type, wherever it stands
        assertEquals(marker(7, 55.0, 37.0), marker(7, 56.0, 38.0));
        assertNotEquals(marker(7, 55.0, 37.0), marker(8, 55.0, 37.0));
    }

    @Test
    public void routeIsNeverAPointMarkerAndABadColourFallsBackToTheTheme() {
        RouteMarkerDescriptor route = new RouteMarkerDescriptor(null, "red", -104);
        assertNotEquals(route, marker(-104, 0, 0));
        // Routes of one type compare equal even though one colour string is red and the other
        // #FF0000, so the colour text doesn't decide equality here.
        assertEquals(route, new RouteMarkerDescriptor(null, "#FF0000", -104));
        assertEquals(Color.RED, new RouteMarkerDescriptor(null, "#FF0000", -104).getRouteColor());
        int theme = ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
        // #zz doesn't parse as a colour, so the route falls back to the theme's route_color.
        assertEquals(theme, new RouteMarkerDescriptor(null, "#zz", -104).getRouteColor());
        // named colours are not read: only "#..." strings are
        assertEquals(theme, route.getRouteColor());
    }

    @Test
    public void markerIsAtItsKeyPointOnceTheLastPointIsItsPosition() {
        MapMarkerDescriptor crew = marker(0, 55.0, 37.0);
        LinkedList<KeyPoint> points = new LinkedList<>();
        points.add(new Gson().fromJson("{\"lat\":55.1,\"lon\":37.1}", KeyPoint.class));
        crew.setKeyPointQueue(points);
        // The crew stands at 55.0, 37.0 and its only queued point is 55.1, 37.1, so it has not
        // arrived.
        assertFalse(crew.isAtKeyPoint());
        crew.setPosition(new LatLng(55.1, 37.1));
        assertTrue(crew.isAtKeyPoint());
        // With an empty queue any position counts as arrived, even 1, 1.
        crew.setKeyPointQueue(new LinkedList<>());
        crew.setPosition(new LatLng(1, 1));
        assertTrue(crew.isAtKeyPoint());
    }
}
