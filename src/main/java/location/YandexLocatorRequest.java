/*
 * Builds the JSON body for the locator request from radio data the device already holds.
 * buildRequest always writes a common block, with version and key, and an ip block. It adds
 * gsm_cells and wifi_networks only when they are non-empty, and reads cell towers only when a SIM
 * is present. Reading cells throws when coarse-location permission is missing or the network
 * operator is empty, and that exception escapes buildRequest to its caller.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.List;

public abstract class YandexLocatorRequest {
  /**
   * Read from resources once, at class load, so the application instance must already exist when
   * this class is first touched.
   */
  public static final String apiKey = TaxophoneApplication.instance().getString(R.string.yandex_locator_key);

  public static JsonObject buildRequest(Context context) throws Exception {
    JsonObject root = new JsonObject();
    JsonObject rootCommon = new JsonObject();
    rootCommon.addProperty("version", "1.0");
    rootCommon.addProperty("api_key", apiKey);

    root.add("common", rootCommon);

    if (isSimPresent()) {
      JsonArray gsmCells = getCellTowers(context);
      if (gsmCells.size() > 0) {
        root.add("gsm_cells", gsmCells);
      }
    }

    JsonArray wifiArray = getWifiNetworks();
    if (wifiArray.size() > 0) {
      root.add("wifi_networks", wifiArray);
    }

    JsonObject ip = new JsonObject();
    ip.addProperty("address_v4", "127.0.0.1");
    root.add("ip", ip);

    return root;
  }

  private static JsonArray getCellTowers(Context context) throws Exception {

    JsonArray array = new JsonArray();
    // The system service comes from the application instance, while the permission check below
    // uses the context that was passed in.
    TelephonyManager manager = (TelephonyManager) TaxophoneApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        throw new Exception("Permission not granted");
      }

      String networkOperator = manager.getNetworkOperator();
      if (networkOperator == null || networkOperator.isEmpty()) {
        throw new Exception("NetworkOperator empty error");
      }

      // getAllCellInfo may return null, which leaves the array empty.
      List<CellInfo> cellInfos = manager.getAllCellInfo();

      if (cellInfos != null) {
        for (CellInfo cell : cellInfos) {
          JsonObject jCell = new JsonObject();
          // A cell of any type other than GSM, LTE or WCDMA keeps these -1 sentinels and is
          // skipped below; strength otherwise defaults to 0.
          int cellId = -1;
          int location = -1;
          int strength = 0;
          if (cell instanceof CellInfoGsm) {
            CellSignalStrengthGsm gsmSignalStrength = ((CellInfoGsm) cell).getCellSignalStrength();
            CellIdentityGsm gsmIdentity = ((CellInfoGsm) cell).getCellIdentity();
            cellId = gsmIdentity.getCid();
            location = gsmIdentity.getLac();
            strength = gsmSignalStrength.getDbm();
          } else if (cell instanceof CellInfoLte) {
            CellSignalStrengthLte lteSignalStrength = ((CellInfoLte) cell).getCellSignalStrength();
            CellIdentityLte lteIdentity = ((CellInfoLte) cell).getCellIdentity();
            cellId = lteIdentity.getCi();
            // LTE reports a tracking area code, which is sent under the same lac key as the GSM
            // and WCDMA area codes.
            location = lteIdentity.getTac();
            strength = lteSignalStrength.getDbm();

          } else if ((cell instanceof CellInfoWcdma)) {
            CellSignalStrengthWcdma wcdmaSignalStrength = ((CellInfoWcdma) cell).getCellSignalStrength();
            CellIdentityWcdma wcdmaIdentity = ((CellInfoWcdma) cell).getCellIdentity();
            cellId = wcdmaIdentity.getCid();
            location = wcdmaIdentity.getLac();
            strength = wcdmaSignalStrength.getDbm();
          }

          // Integer.MAX_VALUE is the platform's marker for an unavailable field, so cells with no
          // usable id or area code are dropped along with the -1 sentinels.
          if (cellId == -1 || cellId == Integer.MAX_VALUE) {
            continue;
          }
          if (location == -1 || location == Integer.MAX_VALUE) {
            continue;
          }

          // The operator string is the country code followed by the network code. For example,
          // "12345" is sent as countrycode "123" and operatorid "45".
          jCell.addProperty("countrycode", networkOperator.substring(0, 3));
          jCell.addProperty("operatorid", networkOperator.substring(3));
          jCell.addProperty("cellid", cellId);
          jCell.addProperty("lac", location);
          jCell.addProperty("signal_strength", strength);

          array.add(jCell);
        }
      }
    }

    return array;
  }

  private static JsonArray getWifiNetworks() {
    JsonArray networks = new JsonArray();

    WifiManager wifi = (WifiManager) TaxophoneApplication.instance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null && wifi.isWifiEnabled()) {
      // These are the results of the last scan the system ran; no new scan is started here.
      List<ScanResult> list = wifi.getScanResults();

      if (list != null && !list.isEmpty()) {
        for (ScanResult result : list) {
          if (result != null) {
            JsonObject json = new JsonObject();
            // BSSIDs are upper-cased so every MAC address is sent in one letter case.
            json.addProperty("mac", result.BSSID.toUpperCase());
            json.addProperty("signal_strength", result.level);

            networks.add(json);
          }
        }
      }
    }

    return networks;
  }

  private static boolean isSimPresent() {
    TelephonyManager manager = (TelephonyManager) TaxophoneApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);

    if (manager != null) {
      // Absent and unknown SIM states both count as no SIM; every other state, including locked
      // ones, lets cell data be read.
      return manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT &&
          manager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
    }
    return false;
  }
}
