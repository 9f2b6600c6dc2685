/*
 * Checks how CarsForOrderBundle reads the special-transport answer. It converts the nearest
 * available ISO 8601 time to an instant and to a time zone taken from the time's own offset, with
 * an offset required. It also checks that a client with an empty crew-group filter still gets the
 * bundle's success and duration. The client is installed in ClientInfoRepository through
 * reflection and cleared after each test.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.client.ClientInfoRepository;

/**
 * The special-transport answer's nearest available time (ISO 8601), as the bundle menu reads it:
 * the instant of its own offset, and the order's zone from that offset, which is required.
 */
@RunWith(RobolectricTestRunner.class)
public class CarsForOrderBundleTest {

    /**
     * Builds a bundle whose answer contains only the nearest time, inserted into the JSON text.
     */
    private static CarsForOrderBundle nearest(String time) {
        return new CarsForOrderBundle(new Gson().fromJson("{\"nearest_available_time_iso8601\":\"" + time + "\"}",
                CarsForOrderBundleResponse.class));
    }

    /**
     * clear() zeroes every field first, so seconds and milliseconds are 0 and the expected instant
     * is exact.
     */
    private static Date utc(int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 21, hour, minute, 0);
        return calendar.getTime();
    }

    @Test
    public void nearestTimeGivesTheInstantAndTheZoneOfItsOwnOffset() {
        // 14:05 at +03:00 is 11:05 UTC.
        assertEquals(utc(11, 5), nearest("2024-03-21T14:05:00+03:00").getNearestAvailableCalendar().getTime());
        assertEquals(utc(14, 5), nearest("2024-03-21T14:05:00Z").getNearestAvailableCalendar().getTime());
        // The offset form without a colon is read too: 14:05 at -05:30 is 19:35 UTC.
        assertEquals(utc(19, 35), nearest("2024-03-21T14:05:00-0530").getNearestAvailableCalendar().getTime());
        // The zone offset is in minutes: +03:00 gives 180 and -05:30 gives -330.
        assertEquals(180, nearest("2024-03-21T14:05:00+03:00").getTaxophoneTimeZone().getOffset());
        assertEquals(-330, nearest("2024-03-21T14:05:00-05:30").getTaxophoneTimeZone().getOffset());
        // the nearest-time rule needs a zone
        assertThrows(IllegalArgumentException.class, () -> nearest("2024-03-21T14:05:00").getTaxophoneTimeZone());
    }

    @After
    public void tearDown() {
        // Removes the client added through onClientsFetched, because ClientInfoRepository is a
        // singleton.
        ClientInfoRepository.getInstance().clearClients();
    }

    /**
     * A signed-in client whose crew-group filter is switched on but lists no groups gets the
     * answer's bundle like any other client.
     */
    @Test
    public void aClientWithAnEmptyGroupFilterGetsTheBundle() {
        ClientInfo client = new Gson().fromJson("{\"id\":5,\"name\":\"Ivan\",\"use_crew_groups_filter\":true}", ClientInfo.class);
        // Calls the repository's private onClientsFetched by reflection, as if a list had come
        // from the server.
        ReflectionHelpers.callInstanceMethod(ClientInfoRepository.getInstance(), "onClientsFetched",
                ClassParameter.from(List.class, new ArrayList<>(Collections.singletonList(client))));

        CarsForOrderBundle bundle = new CarsForOrderBundle(new Gson().fromJson(
                "{\"success\":true,\"duration\":4,\"vehicles\":[{\"crew_group_id\":3,\"car_id\":7}]}",
                CarsForOrderBundleResponse.class));

        // success and duration are read from the answer whatever the filter is.
        assertTrue(bundle.isSuccess());
        assertEquals(4, bundle.getDuration());
    }
}
