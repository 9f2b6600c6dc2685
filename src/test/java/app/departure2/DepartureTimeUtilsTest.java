/*
 * Checks DepartureTimeUtils: rounding the departure up to five minutes, shifting a time by
 * fractional hour offsets, the GMT label of a zone, and the service-clock shift that follows the
 * cached server_time_zone.
 */
package app.departure2;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import app.config2.CustomizationManager;
import app.departure.DepartureTimeManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * Departure time rules: five-minute steps, zone offsets with half hours, the zone label.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureTimeUtilsTest {

    /**
     * Clearing milliseconds makes rounding results and the Date equality check after the round
     * trip exact.
     */
    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 8, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Test
    public void departureRoundsUpToTheNextFiveMinutes() {
        // 12:07 rounds up to 12:10.
        assertEquals(10, DepartureTimeUtils.roundUpToFiveMinutes(at(12, 7)).get(Calendar.MINUTE));
        // 12:56 rounds to 13:00, so the rounding carries into the hour.
        Calendar nextHour = DepartureTimeUtils.roundUpToFiveMinutes(at(12, 56));
        assertEquals(13, nextHour.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, nextHour.get(Calendar.MINUTE));
        // A time already on a five-minute step stays at 12:10 and is not pushed on to 12:15.
        assertEquals(10, DepartureTimeUtils.roundUpToFiveMinutes(at(12, 10)).get(Calendar.MINUTE));
    }

    @Test
    public void halfHourOffsetsMoveByMinutesBothWays() {
        Date noon = at(12, 0).getTime();

        Date shifted = DepartureTimeUtils.addOffsetHours(noon, 5.5);

        // 5.5 hours is 19,800,000 ms, and the difference must match that exactly, with no
        // tolerance.
        assertEquals(5.5 * 3600_000L, shifted.getTime() - noon.getTime(), 0);
        // Subtracting the same offset returns exactly the original time.
        assertEquals(noon, DepartureTimeUtils.subtractOffsetHours(shifted, 5.5));
    }

    @Test
    public void zoneLabelShowsSignedOffsetAndNameOnlyWhenItDiffers() {
        // 330 minutes gives +05:30, and the zone name is appended because it differs from the
        // label.
        assertEquals("GMT+05:30 Asia/Kolkata", DepartureTimeUtils.formatGmtOffset(new TaxophoneTimeZone("Asia/Kolkata", 330)));
        // The name "gmt-03:00" matches the label apart from case, so only the signed offset is
        // shown.
        assertEquals("GMT-03:00", DepartureTimeUtils.formatGmtOffset(new TaxophoneTimeZone("gmt-03:00", -180)));
        // A missing zone gives an empty label, not an exception.
        assertEquals("", DepartureTimeUtils.formatGmtOffset(null));
    }
    /**
     * The service's clock, which the auction's offers and countdowns are read against: the phone's
     * time moved by the zone difference, here an hour, as the service's zone (server_time_zone,
     * whole hours, in the company settings) is an hour ahead of the phone's.
     */
    @Test
    public void serviceTimeIsAheadOfThePhoneByTheZoneDifference() {
        // The phone's offset in minutes is divided by 60 with integer division, then one hour is
        // added. At +180 this gives 4. At +330 it gives 6, only 30 minutes ahead, which the
        // expected value below accounts for.
        int serviceHours = TaxophoneTimeZone.CURRENT.getOffset() / 60 + 1;
        CustomizationManager.getInstance().reset();
        // The same key is used in the save below, so this customization is the selected service's.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"server_time_zone\":" + serviceHours + "}").getAsJsonObject()), "vtm-1");
        ReflectionHelpers.setField(DepartureTimeManager.getInstance(), "millisToDeparture", 0L);
        try {
            Date now = new Date();
            // The shift is measured as the difference between the shifted time and the input time.
            long ahead = DepartureTimeUtils.shiftByServerOffsetMillis(now).getTime() - now.getTime();
            // The expected shift is the service offset in minutes minus the phone's, converted to
            // milliseconds. At +180 this is (240−180)·60,000 = 3,600,000.
            assertEquals((serviceHours * 60L - TaxophoneTimeZone.CURRENT.getOffset()) * 60_000L, ahead);
        } finally {
            // The reset runs even when the assertion fails, so the cached zone does not carry
            // over.
            CustomizationManager.getInstance().reset();
        }
    }
}
