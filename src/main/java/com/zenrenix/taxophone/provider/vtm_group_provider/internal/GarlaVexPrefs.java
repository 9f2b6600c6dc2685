/*
 * Wraps the preference keys for the last VTM key, the selected city name and the restart flag,
 * plus one customization flag. A static in-memory cache of the last city name and VTM key written
 * here lets the save and persist methods skip writes that would store the same value again. The
 * save methods use the plain writes, while the persist and clear methods use the Sync variants.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CachedGarlaVexPreferences;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public abstract class GarlaVexPrefs {

    /**
     * Reflects only values written through this class and starts empty, so the first save after
     * the process starts always writes. Direct writes elsewhere, such as the one in
     * VtmSelectionRestorer, do not update it.
     */
    final private static CachedGarlaVexPreferences cachedPreferences = new CachedGarlaVexPreferences();

    public static String getLastProgramKey() {
        return PreferencesStore.getString("LastProgramKey");
    }

    /**
     * Defaults to false when the key has never been set.
     */
    public static boolean isRestartNeeded() {
        return PreferencesStore.getBooleanWithDefault("need_to_restart", false);
    }

    public static String getSelectedCityName() {
        return PreferencesStore.getString("selectedCity");
    }

    public static boolean isCompanyChoosingRequired() {
        // Read from CustomizationManager, not from the preference store.
        return CustomizationManager.getInstance().getBoolean("company_choosing_is_required");
    }
    public static void clearRestartFlag() {
        PreferencesStore.removeKey("need_to_restart");
    }

    /**
     * Both clear methods also reset the cache, so saving the same value again afterwards is
     * written again.
     */
    public static void clearSelectedCity() {
        PreferencesStore.removeKeySync("selectedCity");
        cachedPreferences.setSelectedCityName(null);
    }

    public static void clearLastProgramKey() {
        PreferencesStore.removeKeySync("LastProgramKey");
        cachedPreferences.setSelectedVtmKey(null);
    }

    public static void setRestartNeeded() {
        PreferencesStore.putBoolean("need_to_restart", true);
    }

    public static void saveSelectedCity(CityInfo city) {
        // A null city or a city without a name writes null and empties the cache. Otherwise the
        // value is written only when it differs from the cached one; saving "A" twice in a row
        // writes once.
        if (city == null || city.getName() == null) {
            PreferencesStore.putString("selectedCity", null);
            cachedPreferences.setSelectedCityName(null);
        } else {
            String newValue = city.getName();
            if (!newValue.equals(cachedPreferences.getSelectedCityName())) {
                PreferencesStore.putString("selectedCity", newValue);
                cachedPreferences.setSelectedCityName(newValue);
            }
        }
    }

    public static void persistSelectedCity(CityInfo city) {
        // Neither reads nor updates the cache, and does nothing for a null city or name.
        if (city != null && city.getName() != null) {
            PreferencesStore.putStringSync("selectedCity", city.getName());
        }
    }

    public static void saveSelectedVtm(VtmInfo vtm) {
        // A null VTM and a VTM with a null key are both treated as "no selection".
        final String newValue = (vtm == null)? null: vtm.getKey();

        if (newValue == null) {
            PreferencesStore.putString("LastProgramKey", null);
            cachedPreferences.setSelectedVtmKey(null);
        } else {
            if (!newValue.equals(cachedPreferences.getSelectedVtmKey())) {
                PreferencesStore.putString("LastProgramKey", newValue);
                cachedPreferences.setSelectedVtmKey(newValue);
            }
        }
    }

    public static void persistSelectedVtm(VtmInfo vtm) {
        // Works like saveSelectedVtm but with Sync writes. Because it shares the same cache,
        // persisting a key that was just saved writes nothing.
        final String newValue = (vtm == null)? null: vtm.getKey();
        if (newValue == null) {
            PreferencesStore.putStringSync("LastProgramKey", null);
            cachedPreferences.setSelectedVtmKey(null);
        } else {
            if (!newValue.equals(cachedPreferences.getSelectedVtmKey())) {
                PreferencesStore.putStringSync("LastProgramKey", newValue);
                cachedPreferences.setSelectedVtmKey(newValue);
            }
        }
    }

}
