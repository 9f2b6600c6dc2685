/*
 * Checks DateUtils2's writers against instants built in UTC, so the expected strings depend only
 * on the zone passed in. The working-window test also pins the default zone to UTC and restores it
 * in finally, because the default zone is global to the JVM.
 */
package app.util3;

import static org.junit.Assert.assertEquals;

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
 * Departure and server date writing: ISO 8601 with the order's zone offset, the compact server
 * form and the working window text. (Reading ISO times: CarsForOrderBundleTest; compact times and
 * ranges: VelvaDexUtilsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtils2Test {

    private static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Calendar months are zero-based, hence month - 1; clear() zeroes the milliseconds so that
        // dates compare equal.
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }

    @Test
    public void departureIsWrittenInTheOrdersZone() {
        Date departure = utc(2024, 3, 21, 11, 5);
        // A zone of 180 minutes moves 11:05 UTC to 14:05 and writes the offset as +03:00.
        assertEquals("2024-03-21T14:05:00+03:00", DateUtils2.formatIsoDateTime(departure, new TaxophoneTimeZone(180)));
        // The compact form drops the separators and the offset but keeps the same zone-shifted
        // wall time.
        assertEquals("20240321140500", DateUtils2.format(departure, new TaxophoneTimeZone(180)));
        // Parsing the compact string and writing it back returns it unchanged.
        assertEquals("20240321140500", DateUtils2.formatCompactDateTime(DateUtils2.parseCompactDateSafe("20240321140500")));
        // An offset of minus 90 minutes, which is not a whole hour, still round-trips to the same
        // instant.
        assertEquals(departure, DateUtils2.parseIsoDateTime(
                DateUtils2.formatIsoDateTime(departure, new TaxophoneTimeZone(-90))).getTime());
    }

    @Test
    public void workingWindowRunsForTheDurationFromTheStart() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date start = utc(2024, 3, 21, 23, 30);
            // 23:30 plus 90 minutes crosses midnight; the end is written as 01:00 with no date.
            assertEquals("23:30 - 01:00", DateUtils2.formatTechWorkTime(start, 90, false));
            // With the flag set, the start gets its date with a two-digit year, while the end
            // still shows only the time.
            assertEquals("21.03.24 23:30 - 01:00", DateUtils2.formatTechWorkTime(start, 90, true));
            // An empty input gives an empty message.
            assertEquals("", DateUtils2.getTechWorkTimeMessage(""));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
