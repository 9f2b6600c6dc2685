/*
 * Keeps the app's location state in one shared instance: the current fix, a saved copy of its
 * coordinates, the time of the last update, and the auto-detect and city-checked flags. Status,
 * GPS and navigation-block queries are delegated to the static LocationFeatureFlags and
 * NavigationBlockSettings, so they are not held here and reset does not clear them. City lookups
 * are passed straight on to CityUtils.
 */
package app.city;

import android.location.Location;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import location.LocationFeatureFlags;

import location.NavigationBlockSettings;

/**
 * Фасад состояния геолокации и городской логики.
 */
public class LocationState {

    /**
     * Created lazily by getInstance on its first call and never replaced afterwards.
     */
    private static LocationState instance;

    private Location currentLocation;
    private boolean autoDetect = true;
    private boolean cityChecked;
    private long locationTime;
    private Location savedLocation;

    public static LocationState getInstance() {
        if (instance == null) {
            instance = new LocationState();
        }
        return instance;
    }

    // ---- Геолокация ----

    public boolean isGpsLocationEnabled() {
        return LocationFeatureFlags.isGpsLocationEnabled();
    }

    /**
     * Each status method compares the same API type value with a different constant, so at most
     * one of them is true; a value outside 0–3 makes all four false.
     */
    public boolean isStatusPending() {
        return LocationFeatureFlags.getLocationApiType() == 2;
    }

    public boolean isStatusError() {
        return LocationFeatureFlags.getLocationApiType() == 1;
    }

    public boolean isStatusFound() {
        return LocationFeatureFlags.getLocationApiType() == 0;
    }

    public boolean isStatusNone() {
        return LocationFeatureFlags.getLocationApiType() == 3;
    }

    public Location getCurrentLocation() { return currentLocation; }
    public void setCurrentLocation(Location l) { currentLocation = l; }

    public void updateLocationTime() { locationTime = System.currentTimeMillis(); }
    public long getLocationTime() { return locationTime; }

    public void resetLocationTime() { locationTime = 0; }
    /**
     * Copies only latitude and longitude into a new Location, so any other data on the fix is
     * lost. When there is no current location, it does nothing and any earlier saved copy stays.
     */
    public void saveLocation() {
        if (currentLocation != null) {
            savedLocation = new Location("");
            savedLocation.setLatitude(currentLocation.getLatitude());
            savedLocation.setLongitude(currentLocation.getLongitude());
        }
    }
    /**
     * Replaces currentLocation with a fresh object built from the saved coordinates; the saved
     * copy is kept until clearSavedLocation or reset.
     */
    public void restoreLocation() {
        if (savedLocation != null) {
            currentLocation = new Location("");
            currentLocation.setLatitude(savedLocation.getLatitude());
            currentLocation.setLongitude(savedLocation.getLongitude());
        }
    }
    public void clearSavedLocation() { savedLocation = null; }

    // ---- Авто-определение / опрос ----

    public boolean isAutoDetect() { return autoDetect; }
    public void setAutoDetect(boolean v) { autoDetect = v; }

    public boolean isNavigationBlocked() { return NavigationBlockSettings.isNavigationBlocked(); }

    public void clearNavigationBlock() { NavigationBlockSettings.clearNavigationBlock(); }
    public void setSettingsDialogTimeout(long ms) { NavigationBlockSettings.setSettingsDialogTimeout(ms); }

    /**
     * Treats the stored timeout as a millisecond timestamp and reports true once more than one
     * hour (3,600,000 ms) has passed since it. Example: with a timeout of T, the result is true
     * when the current time exceeds T + 3,600,000.
     */
    public boolean isLocationStale() {
        long timeout = NavigationBlockSettings.getSettingsDialogTimeout();
        return System.currentTimeMillis() > timeout + 3600 * 1000;
    }

    // ---- Проверка города (view-level флаг) ----

    public boolean isCityChecked() { return cityChecked; }
    public void setCityChecked(boolean v) { cityChecked = v; }
    public void setNavigationBlocked() { NavigationBlockSettings.setNavigationBlocked(); }

    // ---- Вспомогательные методы ----

    /** Возвращает CityInfo (provider тип), содержащий точку. */
    public CityInfo findCity(double lat, double lon, List cities) {
        return CityUtils.findCityAt(lat, lon, cities);
    }


    /** Возвращает CityInfo (provider тип) для данного адреса. Null, если адрес равен null. */
    public CityInfo findCityForAddress(
            AddressBeforeCreating addr,
            boolean selectedVtmOnly
    ) {
        return CityUtils.findCityForAddress(addr, selectedVtmOnly);
    }

    public MapGeoPosition getCityCenter() {
        return CityUtils.getCityCenter();
    }

    /**
     * Restores the same defaults as the field initialisers, including autoDetect set back to true.
     */
    public void reset() {
        currentLocation = null;
        autoDetect = true;
        cityChecked = false;
        locationTime = 0;
        savedLocation = null;
    }
}
