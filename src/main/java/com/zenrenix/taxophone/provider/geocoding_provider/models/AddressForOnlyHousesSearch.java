/*
 * Holds the inputs for a search limited to houses: a city, the street name as originally given and
 * an optional house name. It is a plain mutable holder with no defaults or checks, so each field
 * stays null until its setter is called.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

@Keep
public class AddressForOnlyHousesSearch {

    private String cityName;
    private String houseNameIfHas;
    private String originalStreetName;

    public String getCityName() {
        return cityName;
    }

    public String getHouseNameIfHas() {
        return houseNameIfHas;
    }

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setHouseNameIfHas(String houseNameIfHas) {
        this.houseNameIfHas = houseNameIfHas;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }
}
