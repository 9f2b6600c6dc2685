/*
 * Suggestion from a geocoder that carries a place id. Its title prefers the point of interest, and
 * its subtitle moves the street into the detail line when a poi is shown.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.address3.GeocodingManager;

@Keep

public class SuggestedAddressZenreNix extends SuggestedAddress{

    public SuggestedAddressZenreNix(String street, String house, String city, String poi, GeoPosition geoPosition, AddressType addressType, GeocodingManager.GeocodingSource currentGeocodingType, String placeId) {
        super(street, house, city, poi, geoPosition, addressType, currentGeocodingType, placeId);
    }

    /**
     * For example, poi "Cafe", street "Main", house "5" and city "Kyiv" give title "Cafe" and
     * subtitle "Main, 5, Kyiv". Without a poi they give title "Main, 5" and subtitle "Kyiv".
     */
    @Override
    public String getSubtitle() {
        if (TextUtils.isEmpty(poi) || TextUtils.isEmpty(street)) {
            return city;
        }
        return TextUtils.isEmpty(house) ? street + ", " + city : street + ", " + house + ", " + city;
    }

    @Override
    public String getTitle() {
        if (TextUtils.isEmpty(poi)) {
            return TextUtils.isEmpty(house) ? street : street + ", " + house;
        }
        return poi;
    }
}
