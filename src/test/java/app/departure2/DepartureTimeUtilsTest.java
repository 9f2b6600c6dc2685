package app.departure2;

import static org.junit.Assert.assertEquals;

import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * Departure time rules: five-minute steps, zone offsets with half hours, the zone label.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureTimeUtilsTest {

    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 8, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Test
    public void departureRoundsUpToTheNextFiveMinutes() {
        assertEquals(10, DepartureTimeUtils.roundUpToFiveMinutes(at(12, 7)).get(Calendar.MINUTE));
        Calendar nextHour = DepartureTimeUtils.roundUpToFiveMinutes(at(12, 56));
        assertEquals(13, nextHour.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, nextHour.get(Calendar.MINUTE));
        assertEquals(10, DepartureTimeUtils.roundUpToFiveMinutes(at(12, 10)).get(Calendar.MINUTE));
    }

    @Test
    public void halfHourOffsetsMoveByMinutesBothWays() {
        Date noon = at(12, 0).getTime();

        Date shifted = DepartureTimeUtils.addOffsetHours(noon, 5.5);

        assertEquals(5.5 * 3600_000L, shifted.getTime() - noon.getTime(), 0);
        assertEquals(noon, DepartureTimeUtils.subtractOffsetHours(shifted, 5.5));
    }

    @Test
    public void zoneLabelShowsSignedOffsetAndNameOnlyWhenItDiffers() {
        assertEquals("GMT+05:30 Asia/Kolkata", DepartureTimeUtils.formatGmtOffset(new TaxophoneTimeZone("Asia/Kolkata", 330)));
        assertEquals("GMT-03:00", DepartureTimeUtils.formatGmtOffset(new TaxophoneTimeZone("gmt-03:00", -180)));
        assertEquals("", DepartureTimeUtils.formatGmtOffset(null));
    }
}
