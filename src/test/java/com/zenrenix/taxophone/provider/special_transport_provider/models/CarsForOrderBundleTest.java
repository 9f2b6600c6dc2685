package com.zenrenix.taxophone.provider.special_transport_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The special-transport answer's nearest available time (ISO 8601), as the bundle menu reads it:
 * the instant of its own offset, and the order's zone from that offset, which is required.
 */
@RunWith(RobolectricTestRunner.class)
public class CarsForOrderBundleTest {

    private static CarsForOrderBundle nearest(String time) {
        return new CarsForOrderBundle(new Gson().fromJson("{\"nearest_available_time_iso8601\":\"" + time + "\"}",
                CarsForOrderBundleResponse.class));
    }

    private static Date utc(int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 21, hour, minute, 0);
        return calendar.getTime();
    }

    @Test
    public void nearestTimeGivesTheInstantAndTheZoneOfItsOwnOffset() {
        assertEquals(utc(11, 5), nearest("2024-03-21T14:05:00+03:00").getNearestAvailableCalendar().getTime());
        assertEquals(utc(14, 5), nearest("2024-03-21T14:05:00Z").getNearestAvailableCalendar().getTime());
        assertEquals(utc(19, 35), nearest("2024-03-21T14:05:00-0530").getNearestAvailableCalendar().getTime());
        assertEquals(180, nearest("2024-03-21T14:05:00+03:00").getTaxophoneTimeZone().getOffset());
        assertEquals(-330, nearest("2024-03-21T14:05:00-05:30").getTaxophoneTimeZone().getOffset());
        // the nearest-time rule needs a zone
        assertThrows(IllegalArgumentException.class, () -> nearest("2024-03-21T14:05:00").getTaxophoneTimeZone());
    }
}
