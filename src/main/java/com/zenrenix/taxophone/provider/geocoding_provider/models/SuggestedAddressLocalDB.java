/*
 * Suggestion from the local address database whose subtitle is always the city and whose title
 * depends on the address type.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.address3.GeocodingManager;

@Keep
public class SuggestedAddressLocalDB extends SuggestedAddress {

    public SuggestedAddressLocalDB(String street, String house, String city, String poi, GeoPosition geoPosition, AddressType addressType, GeocodingManager.GeocodingSource currentGeocoder) {
        super(street, house, city, poi, geoPosition, addressType, currentGeocoder, null);
    }

    @Override
    public String getSubtitle() {
        return city;
    }

    @Override
    public String getTitle() {
        // HOUSE gives "street, house" or the street alone, and falls through to "" when the street
        // is empty. STREET and POINT return the street or poi as is, possibly null, and UNKNOWN
        // gives "".
        switch (addressType) {
            case HOUSE:
                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
                    return street + ", " + house;
                } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
                    return street;
                }
                break;
            case STREET:
                return street;
            case POINT:
                return poi;
            case UNKNOWN:
                break;
        }
        return "";
    }
}
