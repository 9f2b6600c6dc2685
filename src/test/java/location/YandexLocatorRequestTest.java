/*
 * Builds the locator request from a faked telephony state and checks the cell list it carries.
 * Robolectric shadows play the radio: permissions, a ready SIM, the operator code and two cells
 * are set on the application's TelephonyManager, which buildRequest then reads. Nothing is sent;
 * only the returned JSON is inspected.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

/** The request that asks the Yandex locator where the device is, from the cells it hears. */
@RunWith(RobolectricTestRunner.class)
public class YandexLocatorRequestTest {

    /** A 5G cell, which the request does not describe, is left out and the GSM cell is still sent. */
    @Test
    public void cellsOfAnotherRadioAreLeftOutAndTheOthersSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android hands out cell info only to apps holding location permission, so both are
        // granted before the request reads the cells.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // The operator code is the country code followed by the network code. The assert that
        // countrycode is "250" shows the request keeps the first three digits of "25001".
        telephony.setNetworkOperator("25001");
        telephony.setAllCellInfo(Arrays.asList(
                CellInfoNrBuilder.newBuilder().build(),
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(1234).setLac(56).build())
                        .build()));

        JsonArray cells = YandexLocatorRequest.buildRequest(app).getAsJsonArray("gsm_cells");

        // One entry, not two: the NR cell, built with no identity, is dropped rather than sent as
        // an empty GSM entry.
        assertEquals(1, cells.size());
        JsonObject cell = cells.get(0).getAsJsonObject();
        assertEquals(1234, cell.get("cellid").getAsInt());
        assertEquals(56, cell.get("lac").getAsInt());
        assertEquals("250", cell.get("countrycode").getAsString());
    }
}
