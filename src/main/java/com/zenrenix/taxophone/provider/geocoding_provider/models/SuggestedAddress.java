/*
 * Represents one address suggestion with display text (title and subtitle), optional structured
 * parts (street, house, city, point of interest), coordinates, a saved name, a database id and the
 * geocoding source. Instances come either from stored or pending records, which carry ready-made
 * titles, or from geocoder results through the structured constructor. Subclasses override
 * getTitle and getSubtitle to compose display text from the parts. Equality is lenient, because a
 * part missing on either side does not block a match.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import address.model.DisplayingAddress;

import app.address3.GeocodingManager;

@Keep
public class SuggestedAddress implements ITitled, ICoordinated {

    /**
     * Defaults to "", and the record-copying constructors replace a null source title with "",
     * because equals calls title.equalsIgnoreCase on it.
     */
    private String title = "";
    private String subtitle;
    protected String city;
    private String name;
    /**
     * Street, house and poi are protected so subclasses can build their titles from them. They
     * stay null for addresses copied from stored or pending records.
     */
    protected String street = null;
    protected String house = null;
    protected String poi = null;
    private Integer databaseId;
    private boolean favorite;
    /**
     * Zero in both coordinates means there are no coordinates; see withCoordinates.
     */
    private double longitude = 0, latitude = 0;
    protected AddressType addressType = AddressType.UNKNOWN;
    private GeocodingManager.GeocodingSource geocodingType = GeocodingManager.GeocodingSource.UNKNOWN;
    /**
     * Public, mutable sort keys and weight. This class only creates the holder and never reads it.
     */
    public SortInfo sortInfo = new SortInfo();
    private String entranceNumber;
    private String cleanCity;
    private boolean cleanPoi;
    /**
     * No constructor sets this flag, so it starts false and changes only through
     * setNeedToSearchHouses.
     */
    private boolean needToSearchHouses;
    private String placeId;

    public SuggestedAddress(String title) {
        this.title = title;
        this.addressType = AddressType.UNKNOWN;
        geocodingType = GeocodingManager.GeocodingSource.UNKNOWN;
    }

    public SuggestedAddress(AddressBeforeCreating addressBeforeCreating) {
        // A null source keeps every default: empty title, zero coordinates, and UNKNOWN type and
        // source.
        if (addressBeforeCreating == null) {
            return;
        }

        this.title = addressBeforeCreating.getTitle() != null ? addressBeforeCreating.getTitle() : "";
        this.subtitle = addressBeforeCreating.getSubtitle();
        this.latitude = addressBeforeCreating.getLatitude();
        this.longitude = addressBeforeCreating.getLongitude();
        this.entranceNumber = addressBeforeCreating.getEntranceNumber();
        this.cleanCity = addressBeforeCreating.getCleanCity();
        this.cleanPoi = addressBeforeCreating.isCleanPoi();
    }

    public SuggestedAddress(String street, String house, String city, String poi, GeoPosition geoPosition, AddressType addressType,
                            GeocodingManager.GeocodingSource currentGeocodingType, String placeId) {
        this.street = street;
        this.house = house;
        this.city = city;
        this.poi = poi;
        // A null geoPosition keeps both coordinates at 0, so withCoordinates later reports false.
        if (geoPosition != null) {
            this.latitude = geoPosition.getLatitude();
            this.longitude = geoPosition.getLongitude();
        }
        this.addressType = addressType;
        this.geocodingType = currentGeocodingType;

        this.cleanCity = city;
        // For example, poi "Airport" with type POINT gives true. The same poi with type HOUSE, or
        // an empty poi, gives false.
        this.cleanPoi = poi != null && !poi.isEmpty() && addressType == AddressType.POINT;
        this.placeId = placeId;

        // This stored title is what equals compares, while subclasses that override getTitle
        // display something else.
        this.title = street == null ? "" : street;
    }

    public SuggestedAddress(DisplayingAddress item) {
        if (item == null) {
            return;
        }

        // A null title becomes "", since equals calls title.equalsIgnoreCase.
        this.title = item.getTitle() != null ? item.getTitle() : "";
        this.subtitle = item.getSubtitle();
        this.longitude = item.getLongitude();
        this.latitude = item.getLatitude();
        // Any non-empty name marks the address as a favorite.
        this.favorite = !TextUtils.isEmpty(item.getName());
        this.name = item.getName();
        this.entranceNumber = item.getEntranceNumber();
        this.cleanCity = item.getCleanCity();
        this.cleanPoi = item.isCleanPoi();
    }

    public SuggestedAddress(HistoryAddress item) {
        if (item == null) {
            return;
        }

        this.title = item.getTitle() != null ? item.getTitle() : "";
        this.subtitle = item.getSubtitle();
        this.longitude = item.getLongitude();
        this.latitude = item.getLatitude();
        // Only history records carry a database id; every other constructor leaves it null.
        this.databaseId = item.getId();
        this.favorite = !TextUtils.isEmpty(item.getName());
        this.name = item.getName();
        this.entranceNumber = item.getEntranceNumber();
        this.cleanCity = item.getCleanCity();
        // The history record stores this flag as an int, and only 1 counts as true.
        this.cleanPoi = item.getIsCleanPoi() == 1;
    }

    public static SuggestedAddress getEmpty() {
        return new SuggestedAddress("");
    }

    /**
     * The title must match ignoring case, and favorite must match exactly. Every other compared
     * field counts as matching when either side is null, so street "Main" against a null street
     * passes. Coordinates, type, source, place id and database id are not compared, and the raw
     * title field is used rather than getTitle().
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof SuggestedAddress)) {
            return false;
        }
        SuggestedAddress address = (SuggestedAddress) other;

        boolean equalsTitle = this.title.equalsIgnoreCase(address.title);
        boolean equalsSubtitle = this.subtitle == null || address.subtitle == null;
        if (!equalsSubtitle) {
            equalsSubtitle = this.subtitle.equalsIgnoreCase(address.subtitle);
        }
        boolean equalsStreet = this.street == null || address.street == null;
        if (!equalsStreet) {
            equalsStreet = this.street.equalsIgnoreCase(address.street);
        }
        boolean equalsHouse = this.house == null || address.house == null;
        if (!equalsHouse) {
            equalsHouse = this.house.equalsIgnoreCase(address.house);
        }
        boolean equalsCity = this.city == null || address.city == null;
        if (!equalsCity) {
            equalsCity = this.city.equalsIgnoreCase(address.city);
        }
        boolean equalsPoi = this.poi == null || address.poi == null;
        if (!equalsPoi) {
            equalsPoi = this.poi.equalsIgnoreCase(address.poi);
        }

        boolean equalsFavorite = this.favorite == address.favorite;
        boolean equalsName = this.name == null || address.name == null;
        if (!equalsName) {
            equalsName = this.name.equalsIgnoreCase(address.name);
        }

        boolean equalsEntranceNumber = this.entranceNumber == null || address.entranceNumber == null;
        if (!equalsEntranceNumber) {
            equalsEntranceNumber = this.entranceNumber.equalsIgnoreCase(address.entranceNumber);
        }

        return equalsTitle && equalsSubtitle && equalsStreet && equalsHouse && equalsCity
                && equalsPoi && equalsFavorite && equalsName && equalsEntranceNumber;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public String getCity() {
        return city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    /**
     * A POINT with a non-empty poi returns the poi. Every other case, including a POINT without a
     * poi, returns the street, which may be null.
     */
    public String getComparableTitle() {
        if (addressType != AddressType.POINT) {
            return street;
        } else {
            if (poi == null || poi.isEmpty()) {
                return street;
            }
            return poi;
        }
    }

    public GeocodingManager.GeocodingSource getGeocodingType() {
        return geocodingType;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public String getHouse() {
        return house;
    }

    /**
     * Formats "street house city" and collapses runs of whitespace into one space. For example,
     * street "Main", house null and city "Kyiv" format as "Main  Kyiv" and become "Main Kyiv".
     * String.format prints a null street or city as the text null.
     */
    public String getIdentityString() {
        String streetCopy = street;
        String houseCopy = house;
        if (houseCopy == null) {
            houseCopy = "";
        }
        return String.format("%1$s %2$s %3$s", streetCopy, houseCopy, city).replaceAll("\\s{2,}", " ");
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPoi() {
        return poi;
    }

    public String getStreet() {
        return street;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    /**
     * True only when all three hold: the title equals a fixed literal or (ignoring case) the
     * localized address_view_only_coordinates string, the subtitle is empty, and coordinates are
     * present. It reads resources through the application instance, so the application must
     * already exist.
     */
    public boolean isByLocationAddress() {
        String addressViewOnlyCoordinates = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        return (title.equals("По координатам") || title.equalsIgnoreCase(addressViewOnlyCoordinates)) && TextUtils.isEmpty(subtitle) && withCoordinates();
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isNeedToSearchHouses() {
        return needToSearchHouses;
    }

    public boolean isStreet() {
        return addressType != null && addressType == AddressType.STREET;
    }

    /**
     * Gives the same result as isStreet.
     */
    public boolean isStreetAddress() {
        return getAddressType() != null && getAddressType().equals(AddressType.STREET);
    }

    /**
     * Either non-zero coordinate is enough here, unlike GeoPosition.withCoordinates, which needs
     * both. Latitude 0 with longitude 30 gives true.
     */
    @Override
    public boolean withCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNeedToSearchHouses(boolean needToSearchHouses) {
        this.needToSearchHouses = needToSearchHouses;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "SuggestedAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", city='" + city + '\'' +
                ", name='" + name + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", poi='" + poi + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", addressType=" + addressType +
                ", entranceNumber='" + entranceNumber +
                ", placeId='" + placeId +
                '\'' +
                '}';
    }

    /**
     * The type drives getComparableTitle, the cleanPoi flag and the title choice in subclasses.
     */
    public enum AddressType {
        HOUSE,
        STREET,
        POINT,
        UNKNOWN
    }

    public static class SortInfo {
        public String[] firstSortKeys;
        public String[] secondSortKeys;
        public String firstSortKey;
        public String secondSortKey;
        public String thirdSortKey;
        public String fourthSortKey;
        public String fifthSortKey;
        public double sortWeight;
    }
}
