/*
 * Plain mutable holder for a selected city name and a selected key, read and written through
 * getters and setters; @Keep stops code shrinking from removing or renaming it.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

@Keep
public class CachedGarlaVexPreferences {

    private String selectedCityName;
    private String selectedVtmKey;

    public String getSelectedCityName() {
        return selectedCityName;
    }

    public String getSelectedVtmKey() {
        return selectedVtmKey;
    }

    public void setSelectedCityName(String selectedCityName) {
        this.selectedCityName = selectedCityName;
    }

    public void setSelectedVtmKey(String selectedVtmKey) {
        this.selectedVtmKey = selectedVtmKey;
    }
}
