/*
 * Parses one geocoder suggestion from JSON, mapping numeric type codes and a source string onto
 * enums and recursing into an optional parent suggestion of the same shape. getDisplayText picks a
 * formatting rule by geocoder type: LocalDB and TM results depend on the address type, while
 * others combine city, street, house, poi and, for the DGis types, district. Customization flags
 * control the order of parts and whether a region is appended.
 */
package app.search;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.config2.CustomizationManager;
import app.search.JsonHelper;

class SuggestItem {
    private enum SuggestItemType {
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        /**
         * Maps a JSON ordinal to a constant; an index at or beyond the number of constants yields
         * null instead of an error. The other two fromIndex methods follow the same rule.
         */
        public static SuggestItemType fromIndex(int index) {
            SuggestItemType result = null;
            if (index < SuggestItemType.values().length) {
                result = SuggestItemType.values()[index];
            }
            return result;
        }
    }

    private enum GeocoderType {
        Unknown,
        Yandex,
        LocalDB,
        TM,
        YandexSprav,
        DGisGeoSearch,
        DGisCompanySearch,
        DGisTransportSearch,
        Google;

        public static GeocoderType fromIndex(int index) {
            GeocoderType result = null;
            if (index < GeocoderType.values().length) {
                result = GeocoderType.values()[index];
            }
            return result;
        }
    }

    private enum AddressType {
        Street,
        POI,
        House;

        public static AddressType fromIndex(int index) {
            AddressType result = null;
            if (index < AddressType.values().length) {
                result = AddressType.values()[index];
            }
            return result;
        }
    }

    private enum SourceType {
        YANDEX_TYPE("yandex"),
        LOCAL_DB_TYPE("local_db"),
        TM_TYPE("tm"),
        UNRECOGNIZED_TYPE("unrecognized"),
        TWOGIS_TYPE("2gis");

        private final String value;

        SourceType(String value) {
            this.value = value;
        }

        /**
         * Matches the wire string held by each constant, which toString returns, so "2gis" gives
         * TWOGIS_TYPE and any unknown or null value gives UNRECOGNIZED_TYPE.
         */
        public static SourceType fromValue(String value) {
            for (SourceType sourceType : SourceType.values()) {
                if (sourceType.toString().equals(value)) {
                    return sourceType;
                }
            }

            return SourceType.UNRECOGNIZED_TYPE;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private SuggestItemType type;
    private String street;
    private String house;
    private String city;
    private String poi;
    private String description;
    private GeoPoint2 geoPoint;
    private boolean isFromMap;
    private String district;
    private GeocoderType geocoderType;
    private AddressType addressType;
    private String nameField;
    private SourceType sourceType;
    private SuggestItem parent;

    /**
     * suggest_item_type, geo_point with latitude and longitude, is_from_map and geocoder_type are
     * read unconditionally; type_field, name_field and source_type_field are read only when
     * present and otherwise stay null.
     */
    SuggestItem(JsonObject suggestItem) {
        this.type = SuggestItemType.fromIndex(suggestItem.get("suggest_item_type").getAsInt());
        this.street = JsonHelper.getString("street", suggestItem);
        this.house = JsonHelper.getString("house", suggestItem);
        this.city = JsonHelper.getString("city", suggestItem);
        this.poi = JsonHelper.getString("poi", suggestItem);
        this.description = JsonHelper.getString("description", suggestItem);

        JsonObject gp = suggestItem.getAsJsonObject("geo_point");
        double latitude = gp.get("latitude").getAsDouble();
        double longitude = gp.get("longitude").getAsDouble();
        this.geoPoint = new GeoPoint2(latitude, longitude);

        this.isFromMap = suggestItem.get("is_from_map").getAsBoolean();
        this.district = JsonHelper.getString("district", suggestItem);

        this.geocoderType = GeocoderType.fromIndex(suggestItem.get("geocoder_type").getAsInt());
        this.addressType = null;
        if (suggestItem.has("type_field")) {
            this.addressType = AddressType.fromIndex(suggestItem.get("type_field").getAsInt());
        }

        this.nameField = null;
        if (suggestItem.has("name_field")) {
            this.nameField = suggestItem.get("name_field").getAsString();
        }
        this.sourceType = null;
        if (suggestItem.has("source_type_field")) {
            this.sourceType = SourceType.fromValue(suggestItem.get("source_type_field").getAsString());
        }

        this.parent = null;
        // A nested parent_field is parsed with this same constructor, so the parent needs the same
        // keys, and parents may nest to any depth.
        JsonObject suggestItemParent = suggestItem.getAsJsonObject("parent_field");
        if (suggestItemParent != null) {
            this.parent = new SuggestItem(suggestItemParent);
        }
    }

    /**
     * With house_before_street off, city "A", street "B" and house "3" give "A, B, 3"; with it on,
     * "3, B, A". Without a house the result is "A, B" or "B, A". A street with no city gives the
     * street alone, and no street gives the city, which may be null.
     */
    private String buildAddressString() {
        String displayText;
        boolean houseBeforeStreet = CustomizationManager.getInstance().getBoolean("house_before_street");

        if (!TextUtils.isEmpty(this.street) && !TextUtils.isEmpty(this.city)) {
            //when city and street fields is not empty
            if (TextUtils.isEmpty(this.house)) {
                if (!houseBeforeStreet) {
                    displayText = city + ", " + street;
                } else {
                    displayText = street + ", " + city;
                }
            } else {
                if (!houseBeforeStreet) {
                    displayText = city + ", " + street + ", " + house;
                } else {
                    displayText = house + ", " + street + ", " + city;
                }
            }

        } else if (!TextUtils.isEmpty(this.street) && TextUtils.isEmpty(this.city)) {
            //when street is filled, but city is not
            displayText = street;
        } else if (!TextUtils.isEmpty(this.street)) {
            //when street field is not empty
            displayText = street;
        } else {
            //when street field is empty
            displayText = city;
        }
        return displayText;
    }

    private String getCity() {
        return city;
    }

    String getDisplayText() {
        String displayText;

        // geocoderType must be non-null because equals is called on it first, and for these two
        // geocoders addressType must be set too; only POI entries get the full address, all others
        // show just the city.
        if (this.geocoderType.equals(GeocoderType.LocalDB) || this.geocoderType.equals(GeocoderType.TM)) {
            if (addressType.equals(AddressType.POI)) {
                displayText = buildAddressString();
            } else {
                displayText = getCity();
            }
        } else {
            boolean is2GisType = (this.geocoderType == GeocoderType.DGisGeoSearch) || (this.geocoderType == GeocoderType.DGisCompanySearch) || (this.geocoderType == GeocoderType.DGisTransportSearch);

            // A poi that differs from the city, ignoring case, adds detail: city, street and house
            // when a street exists, otherwise city and poi, so city "A" and poi "Park" with no
            // street give "A, Park". In any other case only the city is shown.
            if ((city != null) && (poi != null) && !city.equalsIgnoreCase(poi)) {
                if (!TextUtils.isEmpty(this.street)) {
                    if (!TextUtils.isEmpty(this.house))
                        displayText = city + ", " + street + ", " + house;
                    else
                        displayText = city + ", " + street;
                } else {
                    displayText = city + ", " + poi;
                }
            } else {
                displayText = city;
            }

            // For the DGis types a district stands in when there is no city.
            if (is2GisType) {
                if ((this.district != null) && (city == null)) {
                    displayText = district;
                }
            }

            boolean twoGisShowRegion = CustomizationManager.getInstance().getBoolean("twogis_show_region");

            // With twogis_show_region on, a non-empty district is appended, so "A, Park" with
            // district "North" becomes "A, Park, North".
            if (is2GisType&&twoGisShowRegion&&!TextUtils.isEmpty(this.district)) {
                displayText = displayText + ", " + this.district;
            }
        }

        return displayText;
    }

    GeoPoint2 getGeoPoint() {
        return geoPoint;
    }

    public boolean isFromMap() {
        return isFromMap;
    }
}
