/*
 * Static getters, one per customization key, that the address search reads; GeocodingManager takes
 * the 2GIS key from here on every 2GIS lookup. The map coordinates are the exception and come from
 * MapPreferences. getEffectiveYandexApiKey adds a fallback to an app string resource.
 */
package app.address3;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.ArrayList;

import app.config2.CustomizationManager;
import app.map2.MapPreferences;

/**
 * Address search settings of the selected service, read from the customization on every call.
 */
public abstract class GeocodingSettings {

    /** Code of the geocoding source, see {@link GeocodingManager.GeocodingSource#fromCode}. */
    public static int getGeocodingSource() {
        // Through fromCode, a stored 7 becomes TAXI_MASTER_THEN_YANDEX, and a code that no source
        // has, such as 20, becomes UNKNOWN.
        return CustomizationManager.getInstance().getInt("geocoding_source");
    }

    /** Cities searched first, in the order given. */
    public static ArrayList<String> getPriorityCityList() {
        return CustomizationManager.getInstance().getStringArray("priority_city_list");
    }

    public static boolean isFilterByCity() {
        return CustomizationManager.getInstance().getBoolean("filter_by_city");
    }

    public static boolean isStrictSearchInGoogle() {
        return CustomizationManager.getInstance().getBoolean("strict_search_in_google");
    }

    public static int getMaxSearchedItemsCount() {
        return CustomizationManager.getInstance().getInt("max_searched_items_count");
    }

    /** Radius of the geo service search, in km. */
    public static double getGeoserviceRadius() {
        // This value is in km, unlike getMinSearchingMeters and GeocodingManager.getSourceRadius,
        // which are in metres. A value of 2.5 here equals 2500 in those.
        return CustomizationManager.getInstance().getDouble("geoservice_radius");
    }

    /** Smallest search distance, in metres. */
    public static double getMinSearchingMeters() {
        return CustomizationManager.getInstance().getDouble("min_searching_meters");
    }

    public static int getMinCharsForSearch() {
        return CustomizationManager.getInstance().getInt("min_chars_for_search");
    }

    public static boolean isSendPreferredLanguage() {
        return CustomizationManager.getInstance().getBoolean("send_preferred_language");
    }

    public static boolean isGeocodingDirectToTm() {
        return CustomizationManager.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    public static String getTmAddress() {
        return CustomizationManager.getInstance().getString("tm_address");
    }

    public static String getYandexSearchApiKey() {
        return CustomizationManager.getInstance().getString("yandex_search_api_key");
    }

    /** The service's own Yandex search key, or the app's key when the service sets none. */
    public static String getEffectiveYandexApiKey() {
        String key = getYandexSearchApiKey();
        // TextUtils.isEmpty is true for null and for an empty string, so both cases fall back to
        // the yandex_map_key resource.
        return TextUtils.isEmpty(key) ? TaxophoneApplication.instance().getString(R.string.yandex_map_key) : key;
    }

    public static double getYandexLatOffset() {
        return CustomizationManager.getInstance().getDouble("yandex_lat_offset");
    }

    public static double getYandexLonOffset() {
        return CustomizationManager.getInstance().getDouble("yandex_lon_offset");
    }

    /**
     * The map coordinates come from MapPreferences rather than the customization, and they are
     * returned as strings for the caller to parse.
     */
    public static String getMapLatitude() {
        return MapPreferences.getLatitude();
    }

    public static String getMapLongitude() {
        return MapPreferences.getLongitude();
    }

    /**
     * Read on every call, so a changed key is used by the next 2GIS search.
     */
    public static String getTwoGisApiKey() {
        return CustomizationManager.getInstance().getString("twogis_api_key");
    }

    public static long getTwoGisRegionId() {
        return CustomizationManager.getInstance().getLong("twogis_region_id");
    }

    public static String getTwoGisRegionName() {
        return CustomizationManager.getInstance().getString("twogis_region_name");
    }

    public static boolean isTwoGisShowRegion() {
        return CustomizationManager.getInstance().getBoolean("twogis_show_region");
    }
}
