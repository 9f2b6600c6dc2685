/*
 * Restores the stored selection onto freshly loaded group data. It marks the VTM whose key equals
 * the stored last key, and inside it the first city whose name equals the stored city name. Flags
 * that are already set are never cleared here.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import app.prefs.PreferencesStore;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public abstract class VtmSelectionRestorer {

    public static void restoreSelection(GarlaVexInfo garlaVexInfo) {
        if(garlaVexInfo == null || garlaVexInfo.getVtmList() == null) return;
        String lastVtmKey = GarlaVexPrefs.getLastProgramKey();

        // With no stored key and a single VTM in the group, that VTM's key is stored
        if(lastVtmKey.isEmpty() && garlaVexInfo.getVtmList() != null && garlaVexInfo.getVtmList().size() == 1){
            VtmInfo vtm = garlaVexInfo.getVtmList().get(0);
            // A null sole entry stores an empty key, which no VTM key will match below.
            lastVtmKey = vtm != null ? vtm.getKey() : "";
            PreferencesStore.putString("LastProgramKey", lastVtmKey);
        }

        // The loop stops at the first VTM with a matching key and returns whether or not a city
        // matched. When nothing matches, no flags change.
        for (VtmInfo vtm: garlaVexInfo.getVtmList()) {
            if(vtm.getKey().equals(lastVtmKey)){
                vtm.setSelected(true);
                if(vtm.getCities() != null){
                    String lastCity = GarlaVexPrefs.getSelectedCityName();

                    for (CityInfo cityInfo:vtm.getCities()){
                        // Only the first city with a matching name is selected before returning.
                        if(cityInfo.getName() != null && cityInfo.getName().equals(lastCity)){
                            cityInfo.setSelected(true);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

}
