/*
 * Reads two values from the CustomizationManager singleton: a GPS-location switch and the integer
 * stored under android_location_api.
 */
package location;

import app.config2.CustomizationManager;

public abstract class LocationFeatureFlags {

  public static boolean isGpsLocationEnabled() {
    return CustomizationManager.getInstance().getBoolean("get_location_by_gps");
  }

  public static int getLocationApiType() {
    return CustomizationManager.getInstance().getInt("android_location_api");
  }

}
