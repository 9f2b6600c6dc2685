/*
 * Builds a SuggestedAddress from a geocoder's geo object. The constructor passes the address parts
 * to the parent with a null last argument, then replaces the title and subtitle.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.address3.GeocodingManager;

/**
 * A Yandex geocoder result: shown with the geo object's name as title and its description
 * (locality, region) as subtitle; the full name is kept as the POI name.
 */
@Keep
public class SuggestedAddressYandex extends SuggestedAddress {

    public SuggestedAddressYandex(String street, String house, String city, String fullName, String name,
                                  String description, GeoPosition geoPosition, AddressType addressType,
                                  GeocodingManager.GeocodingSource currentGeocodingType) {
        super(street, house, city, fullName, geoPosition, addressType, currentGeocodingType, null);
        // An empty or null name falls back to the full name; for example, name "" with full name
        // "Lenina 5, Moscow" gives the title "Lenina 5, Moscow".
        setTitle(!TextUtils.isEmpty(name) ? name : fullName);
        setSubtitle(description);
    }
}
