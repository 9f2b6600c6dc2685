/*
 * City and VTM checks for activities, plus a resumed flag kept by onResume and onPause. Most
 * checks first call isLocationOutsideCity, which requires a location fix with non-zero
 * coordinates. It then tests that fix against the selected city's area, or against the service
 * area when no city is selected. detectCurrentCity picks the visible city that the location state
 * finds for the fix, and falls back to the selected city without one. The other methods compare
 * the detected city with the selected VTM's cities or with the list of available cities.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.geo.CircleUtils;
import app.geo.GeoUtils;
import app.city.LocationState;
import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.List;

public class StatusActivity extends PermissionsActivity {

    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    /**
     * A null or empty list is returned unchanged. Otherwise the result is a new list of the
     * non-null entries that are visible.
     */
    private List filterVisibleCities(List<CityInfo> cities) {
        if (cities == null || cities.isEmpty()) {
            return cities;
        }

        List visibleCities = new ArrayList();
        for (CityInfo city : cities) {
            if (city == null) continue;
            if (city.isVisible()) {
                visibleCities.add(city);
            }
        }

        return visibleCities;
    }

    private List getVtmsForCurrentCity() {
        CityInfo currentCity = detectCurrentCity();

        return GarlaVexManager.getInstance().getVtmsForCity(currentCity);
    }

    /**
     * A latitude or longitude of exactly 0 counts as no fix. For example, a location at (0, 37.6)
     * falls back to the selected city. The result can be null on either path.
     */
    private CityInfo detectCurrentCity() {
        CityInfo closestCity = null;

        Location currentLocation = LocationState.getInstance().getCurrentLocation();
        if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            List visibleCities = GarlaVexManager.getInstance().getVisibleCities(false);
            closestCity = LocationState.getInstance().findCity(latitude, longitude, visibleCities);
        } else {
            closestCity = GarlaVexManager.getInstance().findSelectedCity();
        }

        return closestCity;
    }

    /**
     * A null selection with a fix counts as a change. Otherwise this returns true only when both
     * cities are known and not equal.
     */
    protected boolean isCityChanged(final CityInfo selectedCity) {
        if (selectedCity == null && hasLocationFix()) {
            return true;
        }

        CityInfo lastDetectedCity = GarlaVexManager.getInstance().findSelectedCity();

        return !(lastDetectedCity == null
                || selectedCity == null
                || lastDetectedCity.equals(selectedCity));
    }

    protected boolean hasLocationFix() {
        Location currentLocation = LocationState.getInstance().getCurrentLocation();
        return currentLocation != null && currentLocation.getLongitude() != 0 && currentLocation.getLongitude() != 0;
    }

    /**
     * Returns null while the location is inside the selected city. Otherwise it looks for the
     * detected city's name, ignoring case, among visible cities. It prefers an entry marked
     * selected, then any entry with that name, and finally the detected object itself if the list
     * contains it.
     */
    protected CityInfo findCurrentCityInList() {
        if (!isLocationOutsideCity()) {
            return null;

        } else {
            CityInfo fullDetectedCity = detectCurrentCity();
            if (fullDetectedCity == null) {
                return null;
            }

            List allVisibleCities = GarlaVexManager.getInstance().getVisibleCities(false);
            if (allVisibleCities == null || allVisibleCities.isEmpty()) {
                return null;
            }

            for (CityInfo city : (List<CityInfo>) allVisibleCities) {
                if (city.getName().equalsIgnoreCase(fullDetectedCity.getName())
                        && city.isSelected()) {
                    return city;
                }
            }
            for (CityInfo city : (List<CityInfo>) allVisibleCities) {
                if (city.getName().equalsIgnoreCase(fullDetectedCity.getName())) {
                    return city;
                }
            }
            if (allVisibleCities.contains(fullDetectedCity)) {
                return fullDetectedCity;
            }
        }

        return null;
    }

    /**
     * Returns the given city only when the available list contains it, and null otherwise.
     */
    protected CityInfo findAvailableCity(CityInfo currentCity) {
        List allAvailableCities = GarlaVexManager.getInstance().getVisibleCities(true);
        if (allAvailableCities == null || allAvailableCities.isEmpty()) {
            return null;
        }

        if (allAvailableCities.contains(currentCity)) {
            return currentCity;
        }

        return null;
    }

    /**
     * Outside the selected city, when the selected VTM's visible cities do not include the
     * detected city, this returns the VTM found for that city if there is exactly one. Zero or two
     * or more found VTMs give null.
     */
    protected VtmInfo getSingleVtmForCity() {
        if (!isLocationOutsideCity()) {
            return null;
        }

        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm == null) {
            return null;
        }

        CityInfo currentCity = detectCurrentCity();
        if (currentCity == null) {
            return null;
        }

        List visibleCities = filterVisibleCities(selectedVtm.getCities());
        // filterVisibleCities returns null for a null city list, which counts as not served.
        if (visibleCities != null && visibleCities.contains(currentCity)) {
            return null;
        }

        List foundVtms = getVtmsForCurrentCity();
        if (foundVtms.size() == 1) {
            return (VtmInfo) foundVtms.get(0);
        }

        return null;
    }

    /**
     * An empty or missing available list counts as available here, so the method returns false.
     */
    protected boolean isCityUnavailable() {
        if (!isLocationOutsideCity()) {
            return false;
        }

        CityInfo currentCity = detectCurrentCity();
        List allAvailableCities = GarlaVexManager.getInstance().getVisibleCities(true);
        if (allAvailableCities == null || allAvailableCities.isEmpty()) {
            return false;
        }

        return !allAvailableCities.contains(currentCity);
    }

    /**
     * Applies the same containment test as isCityUnavailable without checking the location first.
     */
    protected boolean isCityOutsideAvailable(CityInfo city) {
        List allAvailableCities = GarlaVexManager.getInstance().getVisibleCities(true);
        if (allAvailableCities == null || allAvailableCities.isEmpty()) {
            return false;
        }

        return !allAvailableCities.contains(city);
    }

    /**
     * Returns true only when the selected VTM has cities and none of its visible cities share the
     * name, ignoring case. For example, "moscow" matches "Moscow". A missing name, VTM or city
     * list gives false.
     */
    protected boolean isCityNameMissingInVtm(String cityName) {
        if (cityName == null || cityName.isEmpty()) return false;

        VtmInfo vtmInfo = GarlaVexManager.getInstance().findSelectedVtm();
        if (vtmInfo == null) return false;

        List<CityInfo> vtmCities = vtmInfo.getCities();
        if (vtmCities == null || vtmCities.isEmpty()) {
            return false;
        }

        for (CityInfo city : vtmCities) {
            if (city == null || !city.isVisible()) continue;
            if (city.getName() != null && city.getName().equalsIgnoreCase(cityName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same preconditions as getSingleVtmForCity but asks for two or more VTMs. One found
     * VTM is handled there, and two or more are treated as a choice here.
     */
    protected boolean hasOtherVtmOptions() {
        if (!isLocationOutsideCity()) {
            return false;
        }

        VtmInfo lastVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (lastVtm == null) {
            return false;
        }

        CityInfo currentCity = detectCurrentCity();
        if (currentCity == null) {
            return false;
        }

        List visibleCities = filterVisibleCities(lastVtm.getCities());
        if (visibleCities != null && visibleCities.contains(currentCity)) {
            return false;
        }

        List foundVtms = getVtmsForCurrentCity();
        return foundVtms.size() >= 2;
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * The intent opens InitialActivity in a new task with ACTION_VIEW and the favorite id under
     * the FAVORITE_ID extra.
     */
    protected Intent createFavoriteIntent(long favoriteId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);
        return intent;
    }

    /**
     * The VTMs counted here come from getVisibleVtmsForCity, unlike the other checks, which use
     * getVtmsForCity. Returns true only when more than one is listed.
     */
    protected boolean hasMultipleVtmsForCity() {
        CityInfo closestCity = detectCurrentCity();
        if (closestCity == null) {
            closestCity = GarlaVexManager.getInstance().findSelectedCity();
        }

        if (closestCity != null) {
            List vtmInfos = GarlaVexManager.getInstance().getVisibleVtmsForCity(closestCity);
            if (vtmInfos != null && vtmInfos.size() > 1) {
                return true;
            }
        }

        return false;
    }

    protected boolean isLocationOutsideCity() {
        if (!hasLocationFix()) {
            return false;
        }

        Location currentLocation = LocationState.getInstance().getCurrentLocation();
        // Latitude is checked here as well, so a fix at latitude 0 returns false.
        if (currentLocation == null || currentLocation.getLatitude() == 0 || currentLocation.getLongitude() == 0) {
            return false;
        }

        // With a selected city, the fix is tested against that city's area. Without one, it is
        // tested against the service area.
        CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        if (city != null) {
            return !GeoUtils.isInsideCityArea(currentLocation, city, false);
        } else {
            return !CircleUtils.isInServiceArea(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
