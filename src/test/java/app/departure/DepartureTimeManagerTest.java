/*
 * Checks formatUncreatedOrderTime, which writes the departure as year-to-second digits and, when
 * asked to correct, moves a scheduled time from the departure's zone into the service's zone. The
 * service zone comes from a Customization cached under the selected service. CustomizationManager
 * is reset before and after each test so the settings are read again and do not carry over.
 */
package app.departure;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * The departure time sent with a new order is corrected from the departure's zone to the
 * service's zone (server_time_zone, whole hours).
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureTimeManagerTest {

    /** The company settings as the app keeps them after loading: cached under the selected service. */
    private static void useServerZoneHours(int hours) {
        // The reset makes the manager read the customization saved below, not a copy kept from
        // earlier.
        CustomizationManager.getInstance().reset();
        // The key stored here is the same one the customization is saved under, so that
        // customization counts as the selected service's.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"server_time_zone\":" + hours + "}").getAsJsonObject()), "vtm-1");
    }

    private static UncreatedOrder orderAt1230(TaxophoneTimeZone zone, boolean now) {
        // Seconds are set to zero. Milliseconds are left as they are because the output stops at
        // seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 8, 12, 30, 0);
        UncreatedOrder order = new UncreatedOrder();
        order.setDepartureTime(calendar.getTime());
        order.setDepartureTimezone(zone);
        order.setDepartureTimeNow(now);
        return order;
    }

    @After
    public void tearDown() {
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void scheduledDepartureIsShiftedIntoTheServiceZone() throws Exception {
        useServerZoneHours(3);
        DepartureTimeManager manager = DepartureTimeManager.getInstance();
        // Samara is given as 240 minutes, four hours ahead, while the service zone is three hours
        // ahead.
        UncreatedOrder samara = orderAt1230(new TaxophoneTimeZone("Europe/Samara", 240), false);

        // The correction moves 12:30 at +4 to the +3 service zone, one hour back, so the time part
        // reads 11:30:00.
        assertEquals("20260308113000", manager.formatUncreatedOrderTime(samara, true));
        // not a pre-order correction request, or the same zone: the stored time as it is
        assertEquals("20260308123000", manager.formatUncreatedOrderTime(samara, false));
        // An offset of 180 minutes equals the service's three hours, so the time stays 12:30.
        assertEquals("20260308123000", manager.formatUncreatedOrderTime(orderAt1230(new TaxophoneTimeZone(180), false), true));
    }

    @Test
    public void departureNowIsNeverShifted() throws Exception {
        useServerZoneHours(3);
        // Yekaterinburg at 300 minutes would shift by two hours if the order were scheduled.
        UncreatedOrder now = orderAt1230(new TaxophoneTimeZone("Asia/Yekaterinburg", 300), true);

        // Even with correction requested, the departure-now flag keeps 12:30 unchanged.
        assertEquals("20260308123000", DepartureTimeManager.getInstance().formatUncreatedOrderTime(now, true));
    }
}
