package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Departure and server date rules: ISO 8601 with an offset for the order's zone, the compact
 * server form, ranges and the working window text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtils2Test {

    private static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }

    @Test
    public void isoTimeIsReadAsTheInstantOfItsOwnOffset() {
        assertEquals(utc(2024, 3, 21, 11, 5), DateUtils2.parseIsoDateTime("2024-03-21T14:05:00+03:00").getTime());
        assertEquals(utc(2024, 3, 21, 14, 5), DateUtils2.parseIsoDateTime("2024-03-21T14:05:00Z").getTime());
        assertEquals(utc(2024, 3, 21, 19, 35), DateUtils2.parseIsoDateTime("2024-03-21T14:05:00-0530").getTime());
    }

    @Test
    public void departureZoneComesFromTheOffsetAndIsRequired() {
        assertEquals(180, DateUtils2.parseIsoTimeZone("2024-03-21T14:05:00+03:00").getOffset());
        assertEquals(-330, DateUtils2.parseIsoTimeZone("2024-03-21T14:05:00-05:30").getOffset());
        try {
            DateUtils2.parseIsoTimeZone("2024-03-21T14:05:00");
            throw new AssertionError("a time without zone was accepted");
        } catch (IllegalArgumentException expected) {
            // the nearest-time rule needs a zone
        }
    }

    @Test
    public void departureIsWrittenInTheOrdersZone() {
        Date departure = utc(2024, 3, 21, 11, 5);
        assertEquals("2024-03-21T14:05:00+03:00", DateUtils2.formatIsoDateTime(departure, new TaxophoneTimeZone(180)));
        assertEquals("20240321140500", DateUtils2.format(departure, new TaxophoneTimeZone(180)));
        assertEquals(departure, DateUtils2.parseIsoDateTime(
                DateUtils2.formatIsoDateTime(departure, new TaxophoneTimeZone(-90))).getTime());
    }

    @Test
    public void compactTimeOutsideTheFormIsNull() {
        assertNull(DateUtils2.parseCompactDateSafe(null));
        assertNull(DateUtils2.parseCompactDateSafe(""));
        assertNull(DateUtils2.parseCompactDateSafe("2024-03-21 14:05"));
        assertNull(DateUtils2.parseCompactDateSafe("20241341140500"));
        Date parsed = DateUtils2.parseCompactDateSafe("20240321140500");
        assertEquals("20240321140500", DateUtils2.formatCompactDateTime(parsed));
    }

    @Test
    public void unsetRangeEndsDoNotLimitTheRange() {
        Date now = utc(2024, 3, 21, 12, 0);
        assertTrue(DateUtils2.isDateInRange(now, null, null));
        assertTrue(DateUtils2.isDateInRange(now, now, utc(2024, 3, 21, 13, 0)));
        assertFalse(DateUtils2.isDateInRange(now, utc(2024, 3, 21, 12, 1), null));
        assertFalse(DateUtils2.isDateInRange(now, null, utc(2024, 3, 21, 11, 59)));
    }

    @Test
    public void workingWindowRunsForTheDurationFromTheStart() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date start = utc(2024, 3, 21, 23, 30);
            assertEquals("23:30 - 01:00", DateUtils2.formatTechWorkTime(start, 90, false));
            assertEquals("21.03.24 23:30 - 01:00", DateUtils2.formatTechWorkTime(start, 90, true));
            assertEquals("", DateUtils2.getTechWorkTimeMessage(""));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
