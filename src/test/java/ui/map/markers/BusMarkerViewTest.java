/*
 * Checks the route label on a bus marker. With a route id, the label shows that route's number
 * trimmed; it is hidden when no loaded route matches. Without a route id, it shows the crew's own
 * route_number. Routes are put into the RouteRepository singleton, which clearRoutes resets after
 * each test.
 */
package ui.map.markers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.routes.RouteRepository;

/**
 * The route number label under a bus on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class BusMarkerViewTest {

    @After
    public void clearRoutes() {
        RouteRepository.getInstance().reset();
    }

    /**
     * Builds a new marker view on each call; updateView runs after setCrewInfo so the label
     * reflects that crew.
     */
    private static TextView label(String crewJson) {
        BusMarkerView view = new BusMarkerView(RuntimeEnvironment.getApplication());
        view.setCrewInfo(new Gson().fromJson(crewJson, CrewInfo.class));
        view.updateView();
        return view.findViewById(R.id.bus_marker_number);
    }

    @Test
    public void routeCrewShowsTheNumberOfItsRoute() throws Exception {
        // trips is private, so one route with id 3 and the padded number " 12A " is put in by
        // reflection; the padding checks that the shown number is trimmed.
        Field trips = RouteRepository.class.getDeclaredField("trips");
        trips.setAccessible(true);
        trips.set(RouteRepository.getInstance(), Arrays.asList(
                new Route(3, " 12A ", "#ff0000", 0, null, null, null, null)));

        TextView found = label("{\"crew_id\":1,\"route_id\":3}");
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals("12A", found.getText().toString());

        // an id with no loaded route leaves the label hidden
        assertEquals(View.GONE, label("{\"crew_id\":1,\"route_id\":4}").getVisibility());
        // without a route id the crew's own number is shown, as before
        assertEquals("7", label("{\"crew_id\":1,\"route_number\":\"7\"}").getText().toString());
    }
}
