/*
 * The tests feed crews and address slots built from JSON to MapMarkerFactory. They check the
 * marker order, which slots earn a pin and of which type, and how a crew's marker type is chosen.
 * They also check which marker is highlighted and how crews sort by their next key point.
 */
package addressmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import address.model.MapMarkerDescriptor;

/**
 * The crew and address markers the map setups put on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMarkerFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gson fills only the fields named in the string, so each crew carries just the id, car,
     * position or state the test gives it.
     */
    private static CrewInfo crew(String json) {
        return new Gson().fromJson(json, CrewInfo.class);
    }

    private static AddressSlot slot(double lat, double lon, int index) {
        AddressBeforeCreating address = new AddressBeforeCreating();
        address.setTitle("Point " + index);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return new AddressSlot(address, index);
    }

    @Test
    public void crewsComeFirstAndOnlyAddressesWithCoordinatesGetPins() {
        CrewInfo free = crew("{\"crew_id\":7,\"lat\":55.1,\"lon\":37.1,\"state\":\"free\"}");
        // Four slots: two with coordinates, one at 0, 0 and a null entry; only the two with
        // coordinates should produce pins.
        List<AddressSlot> slots = Arrays.asList(slot(55.2, 37.2, 1), slot(0, 0, 2), null, slot(55.3, 37.3, 2));

        List markers = MapMarkerFactory.createCrewAndAddressMarkers(
                Arrays.asList(free), slots, free, false, context);

        // One crew marker plus two pins: the null slot and the 0, 0 slot add nothing.
        assertEquals(3, markers.size());
        MapMarkerDescriptor crewMarker = (MapMarkerDescriptor) markers.get(0);
        // A crew's marker type is its crew id, here 7. The marker is highlighted because the same
        // crew was passed as the selected one.
        assertEquals(Integer.valueOf(7), crewMarker.getMarkerType());
        assertTrue(crewMarker.isHighlighted());
        // the destination is type -101, an intermediate stop -103 (told apart by position)
        assertEquals(Integer.valueOf(-101), ((MapMarkerDescriptor) markers.get(1)).getMarkerType());
        assertEquals(Integer.valueOf(-103), ((MapMarkerDescriptor) markers.get(2)).getMarkerType());
        // Latitude 55.3 shows that the -103 pin is the slot with index 2.
        assertEquals(55.3, ((MapMarkerDescriptor) markers.get(2)).getPosition().latitude, 0);
    }

    @Test
    public void crewWithoutIdIsKnownByItsCarAndKeepsItsTrack() {
        // crew_id 0 is treated as no id, so car_id 55 becomes the marker type.
        CrewInfo crew = crew("{\"crew_id\":0,\"car_id\":55,\"lat\":55.1,\"lon\":37.1}");
        LinkedList<KeyPoint> track = new LinkedList<>();
        crew.setCrewKeyPoints(track);

        MapMarkerDescriptor marker = MapMarkerFactory.createCrewMarker(crew, context);

        assertEquals(Integer.valueOf(55), marker.getMarkerType());
        // assertSame: the marker keeps the crew's own track list rather than a copy, so points
        // added to that list later show on the marker.
        assertSame(track, marker.getKeyPointQueue());
    }

    @Test
    public void onlyTheSelectedCrewIsHighlightedAndMissingCrewsAreSkipped() {
        CrewInfo first = crew("{\"crew_id\":1,\"lat\":55.1,\"lon\":37.1}");
        CrewInfo second = crew("{\"crew_id\":2,\"lat\":55.2,\"lon\":37.2}");

        // The selected crew carries nothing but crew_id 2, so highlighting is matched by id, not
        // by position or by being the same object.
        List markers = MapMarkerFactory.createHighlightedCrewMarkers(
                Arrays.asList(first, null, second), crew("{\"crew_id\":2}"), context);

        assertEquals(2, markers.size());
        assertFalse(((MapMarkerDescriptor) markers.get(0)).isHighlighted());
        assertTrue(((MapMarkerDescriptor) markers.get(1)).isHighlighted());
    }

    @Test
    public void crewsSortByTheTimeOfTheirNextKeyPoint() {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        for (String time : new String[]{"29990101000000", "20000101000000", null}) {
            MapMarkerDescriptor marker = new MapMarkerDescriptor();
            LinkedList<KeyPoint> queue = new LinkedList<>();
            // A null time leaves the queue empty, standing for a crew with no next key point.
            if (time != null) queue.add(new Gson().fromJson("{\"time\":\"" + time + "\"}", KeyPoint.class));
            marker.setKeyPointQueue(queue);
            // The timestamp only labels each marker with the first four digits of its time (2999
            // or 2000), or 0 when there is none, so the sorted order can be read back.
            marker.setTimestamp(time == null ? 0 : Long.parseLong(time.substring(0, 4)));
            markers.add(marker);
        }

        markers.sort(MapMarkerFactory.createKeyPointComparator());

        // past point first, a crew with no point counts as now, the future point last
        assertEquals(2000, markers.get(0).getTimestamp());
        assertEquals(0, markers.get(1).getTimestamp());
        assertEquals(2999, markers.get(2).getTimestamp());
    }
}
