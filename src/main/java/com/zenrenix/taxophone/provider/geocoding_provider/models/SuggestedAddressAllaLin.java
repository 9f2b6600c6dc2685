/*
 * Models a geocoder suggestion that adds a district, a description, an optional transport list and
 * its own kind (ordinary, company or station). The locality goes to the base class as city and the
 * name as poi, with no place id. Title and subtitle are composed on first request and cached once
 * non-empty, so later setStreet or setTransport calls do not change a cached value. Equality here
 * is strict and field by field, unlike in the base class.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.List;

import app.address3.GeocodingManager;
import app.address3.GeocodingSettings;

@Keep
public class SuggestedAddressAllaLin extends SuggestedAddress {

    private static final String COMMA_SEP_DOUBLE_FMT = "%1$s, %2$s";
    private static final String TRIPLE_COMMA_FMT = "%1$s, %2$s, %3$s";
    private static final String COMMA_SPACE_FMT = "%1$s, %2$s %3$s";

    private final String district;
    /**
     * When true, getDetailText shows only the city (plus the district), never street, house or
     * transport.
     */
    private final boolean shouldNotAddPoiToDetailText;
    private final String description;
    /**
     * Set after construction; getDetailText uses it only when there is no street.
     */
    private List<String> transport;
    private final SuggestedAddressAllaLin.AllaLinAddressType allaLinAddressType;

    private String combinedTitle;
    private String combinedSubTitle;

    public SuggestedAddressAllaLin(String streetName, String housesString, String locality, String name, String district,
                                     String description, boolean shouldNotAddPoiToDetailText,
                                     GeoPosition coordinates, SuggestedAddress.AddressType addressType, GeocodingManager.GeocodingSource currentGeocoder,
                                     SuggestedAddressAllaLin.AllaLinAddressType allaLinAddressType) {
        super(streetName, housesString, locality, name, coordinates, addressType, currentGeocoder, null);
        this.district = district;
        this.description = description;
        this.shouldNotAddPoiToDetailText = shouldNotAddPoiToDetailText;
        this.allaLinAddressType = allaLinAddressType;
    }

    /**
     * Starts from the city. When city and name are both set, differ ignoring case and the flag is
     * false, it adds street and house, or the street alone. With no street it returns the joined
     * transport list at once and skips the district steps. For example, city "Kyiv", name "Cafe",
     * street "Main", house "5" with the region setting off gives "Kyiv, Main, 5". A null city with
     * a district uses the district, and the region setting appends the district.
     */
    private String getDetailText(String street, String house, String name, String city, String district, boolean shouldNotAddPoiToDetailText) {
        String detailText = city;
        if (city != null && name != null && !city.equalsIgnoreCase(name) && !shouldNotAddPoiToDetailText) {
            if (!TextUtils.isEmpty(street)) {
                if (!TextUtils.isEmpty(house)) {
                    detailText = String.format(TRIPLE_COMMA_FMT, city, street, house);
                } else {
                    detailText = String.format(COMMA_SEP_DOUBLE_FMT, city, street);
                }
            } else {
                if (transport != null && !transport.isEmpty()) {
                    return TextUtils.join(", ", transport);
                }
            }
        }
        if (district != null && city == null) {
            detailText = district;
        }
        if (GeocodingSettings.isTwoGisShowRegion() && !TextUtils.isEmpty(district)) {
            detailText = String.format(COMMA_SEP_DOUBLE_FMT, detailText, district);
        }
        return detailText;
    }

    /**
     * getTitle passes poi in the locality slot. With a non-empty poi, the result is "poi, street
     * house" only when street, house and description are all non-empty and the kind is not
     * COMPANY; otherwise it is the poi alone. For example, poi "Mall", street "Main", house "5"
     * and description "shop" give "Mall, Main 5".
     */
    private String makeAddress(String streetName, String housesString, String locality, String description) {
        String address;
        if (!TextUtils.isEmpty(locality)) {
            if (!TextUtils.isEmpty(streetName) && !TextUtils.isEmpty(housesString) && !TextUtils.isEmpty(description)) {
                if (allaLinAddressType == AllaLinAddressType.COMPANY) {
                    address = locality;
                } else {
                    address = String.format(COMMA_SPACE_FMT, locality, streetName, housesString);
                }
            } else {
                if (TextUtils.isEmpty(description)) {
                    address = locality;
                } else {
                    address = locality;
                }
            }
        } else {
            // Without a poi, the result is the street alone in two cases: there is no description
            // and house is null, or there is a description and house is empty. Otherwise it is
            // "street, house", so an empty house with no description gives "Main, ".
            if (TextUtils.isEmpty(description) && housesString == null) {
                address = streetName;
            } else if (TextUtils.isEmpty(description)) {
                address = String.format(COMMA_SEP_DOUBLE_FMT, streetName, housesString);
            } else {
                if (TextUtils.isEmpty(housesString)) {
                    address = streetName;
                } else {
                    address = String.format(COMMA_SEP_DOUBLE_FMT, streetName, housesString);
                }
            }
        }
        return address;
    }

    public String getDistrict() {
        return district;
    }

    public AllaLinAddressType getAllaLinAddressType() {
        return allaLinAddressType;
    }

    @Override
    public String getSubtitle() {
        // The subtitle is recomputed while the cache is null or empty, so an empty result is
        // rebuilt on every call.
        if (combinedSubTitle == null || combinedSubTitle.equals("")) {
            combinedSubTitle = getDetailText(street, house, poi, city, district, shouldNotAddPoiToDetailText);
        }
        return combinedSubTitle;
    }

    @Override
    public String getTitle() {
        if (combinedTitle == null || combinedTitle.equals("")) {
            combinedTitle = makeAddress(street, house, poi, description);
        }
        return combinedTitle;
    }

    public List<String> getTransport() {
        return transport;
    }

    public boolean isStation() {
        return allaLinAddressType == AllaLinAddressType.STATION;
    }

    /**
     * Requires the same runtime class and type, plus exact, case-sensitive equality of district,
     * city, street and house, each of which must be non-null. Two objects with a null district
     * therefore equal only themselves. The poi must match or both be null, and the coordinates
     * must be identical doubles.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        SuggestedAddressAllaLin that = (SuggestedAddressAllaLin) obj;

        return this.addressType == that.addressType && this.district != null && that.district != null && this.district.equals(that.district)
                && this.city != null && that.city != null && this.city.equals(that.city)
                && this.street != null && that.street != null && this.street.equals(that.street)
                && this.house != null && that.house != null && this.house.equals(that.house)
                && ((this.poi != null && that.poi != null && this.poi.equals(that.poi)) || (this.poi == null && that.poi == null))
                && this.getLatitude() == that.getLatitude() && this.getLongitude() == that.getLongitude();
    }

    public void setTransport(List<String> transport) {
        this.transport = transport;
    }

    @Override
    public String toString() {
        return "SuggestedAddressAllaLin{" +
                "street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", city='" + city + '\'' +
                ", poi='" + poi + '\'' +
                ", addressType=" + addressType +
                ", sortInfo=" + sortInfo +
                ", district='" + district + '\'' +
                ", shouldNotAddPoiToDetailText=" + shouldNotAddPoiToDetailText +
                ", description='" + description + '\'' +
                ", transport=" + transport +
                ", allaLinAddressType=" + allaLinAddressType +
                ", combinedTitle='" + combinedTitle + '\'' +
                ", combinedSubTitle='" + combinedSubTitle + '\'' +
                '}';
    }

    /**
     * COMPANY changes title composition in makeAddress; STATION is what isStation checks.
     */
    public enum AllaLinAddressType {
        ORDINAL,
        COMPANY,
        STATION,
        UNKNOWN;
    }
}
