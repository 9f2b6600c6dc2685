/*
 * Holds one route address before an order exists, built from the app's other address types; each
 * constructor fills a different subset of fields. The order-side, suggested and history
 * constructors split a free-text entrance string into entrance number, apartment number and
 * comment using the static parsers. Those parsers read marker strings from resources and check
 * OrderController flags. getAdditionalInfo joins the three parts back together under the same
 * flags. Equality looks only at title, subtitle and coordinates, while copyFrom duplicates every
 * field declared here.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import address.model.DisplayingAddress;
import address.model.TitledBase;

import app.order.OrderController;

import app.util3.NumberUtils;

/**
 * An address model that is used before an order is created.
 */
@Keep
public class AddressBeforeCreating extends Address {

    @Expose
    @SerializedName("tmAddress")
    private String tmAddress;
    /**
     * Serialized under the key "address", not "title".
     */
    @Expose
    @SerializedName("address")
    private String title;
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    @Expose
    @SerializedName("lon")
    private double lon;
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("entranceNumber")
    private String entranceNumber;
    @Expose
    @SerializedName("apartmentNumber")
    private String apartmentNumber;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("obtainedFrom")
    private String obtainedFrom;
    @Expose
    @SerializedName("databaseId")
    private Integer databaseId;
    @Expose
    @SerializedName("favorite")
    private boolean favorite;
    @Expose
    @SerializedName("geocodeStartTime")
    private long geocodeStartTime;
    @Expose
    @SerializedName("city")
    private String city;
    /**
     * These three fields carry no Gson annotations, unlike the fields above; they are filled only
     * by constructors, setters and copyFrom.
     */
    private String poi;
    private String cleanCity;
    private boolean cleanPoi;

    public final static String OBTAINED_FROM_MAP = "map";
    public static final String OBTAINED_FROM_SEARCH = "search";
    public final static float DIFFERENT_ADDRESS_MIN_DISTANCE = 20.0f;

    public AddressBeforeCreating() {
    }

    /**
     * The title comes from the arrival-style title joined with spaces, or is "" when the source
     * address text is empty. A trailing comma is then dropped.
     */
    public AddressBeforeCreating(AddressAfterCreating address) {
        title = TextUtils.isEmpty(address.getAddress()) ? "" : address.getAddressTitle(AddressAfterCreating.RoutePoint2.ARRIVAL, " ");
        if (title != null && title.endsWith(",")) {
            title = title.substring(0, title.length() - 1);
        }
        subtitle = address.getAddressSubtitle();
        String TNname = getTNName(address);
        // A name with at least two asterisks is split into parts. For "Mall * Main St 5 * / Town
        // /" this gives poi "Mall", title "Main St 5" and city "Town", so the title becomes "Mall"
        // and the subtitle becomes "Main St 5, Town".
        if (isPoi(TNname)) {
            String poi = getPoiName(TNname);
            String city = getCityName(TNname);
            String title = getTitleName(TNname);
            if (title != null && title.endsWith("*")) {
                title = title.substring(0, title.length() - 1);
            }
            if (poi != null && !poi.isEmpty()) {
                this.title = poi;
            }
            this.subtitle = title + ", " + (city == null ? "" : city);
            if (city != null && !city.isEmpty()) {
                this.city = city;
            }
            if (city != null && !city.isEmpty()) {
                cleanCity = city;
            }
            cleanPoi = true;
            if (poi != null && !poi.isEmpty()) {
                this.poi = poi;
            }
        }
        // This also cleans the subtitle built in the block above. With a null city it was "Main St
        // 5, ", which trims to "Main St 5," and ends as "Main St 5".
        if (subtitle.trim().endsWith(",")) {
            String subtitleWithoutComma = subtitle.trim();
            this.subtitle = subtitleWithoutComma.substring(0, subtitleWithoutComma.length() - 1);
        }
        // The abbreviation marker is removed first, and the remaining text is then split into its
        // three parts.
        String entrance = getCleanEntranceNumber(address.getEntrance());
        entranceNumber = parseEntrance(entrance);
        apartmentNumber = parseApartment(entrance);
        comment = parseComment(entrance);
        lat = address.getLatitude();
        lon = address.getLongitude();
        tmAddress = address.getTmAddress();
        obtainedFrom = OBTAINED_FROM_SEARCH;
    }

    public AddressBeforeCreating(DisplayingAddress address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        lat = address.getLatitude();
        lon = address.getLongitude();
        obtainedFrom = OBTAINED_FROM_MAP;
        favorite = !TextUtils.isEmpty(address.getName());
        name = address.getName();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
    }

    /**
     * Copies only title, coordinates and subtitle, plus name when the source is also this class.
     * Every other field keeps its default, which is why copyFrom sets the rest itself.
     */
    public AddressBeforeCreating(Address address) {
        title = address.getTitle();
        lat = address.getLatitude();
        lon = address.getLongitude();
        subtitle = address.getSubtitle();
        if (address instanceof AddressBeforeCreating) {
            name = ((AddressBeforeCreating) address).name;
        }
    }

    /**
     * obtainedFrom stays null here, so getObtainedFrom reports the search source.
     */
    public AddressBeforeCreating(final SuggestedAddress townAddress) {
        title = townAddress.getTitle();
        lat = townAddress.getLatitude();
        lon = townAddress.getLongitude();
        subtitle = townAddress.getSubtitle();
    }

    public AddressBeforeCreating(final SuggestedAddress townAddress, final String obtainedFrom) {
        title = townAddress.getTitle();
        subtitle = townAddress.getSubtitle();
        if (subtitle != null && subtitle.trim().endsWith(",")) {
            String subtitleWithoutComma = subtitle.trim();
            subtitle = subtitleWithoutComma.substring(0, subtitleWithoutComma.length() - 1);
        }
        lat = townAddress.getLatitude();
        lon = townAddress.getLongitude();
        this.obtainedFrom = obtainedFrom;
        databaseId = townAddress.getDatabaseId();
        favorite = townAddress.isFavorite();
        name = townAddress.getName();
        entranceNumber = parseEntrance(townAddress.getEntranceNumber());
        apartmentNumber = parseApartment(townAddress.getEntranceNumber());
        comment = parseComment(townAddress.getEntranceNumber());
        // When the clean-POI flag is set but no poi was given, the suggestion's title serves as
        // the poi.
        poi = townAddress.getPoi();
        if (townAddress.isCleanPoi() && (poi == null || poi.isEmpty())) {
            poi = townAddress.getTitle();
        }
        // city and cleanCity each fall back to the other. For example, an empty city with clean
        // city "Town" sets both fields to "Town".
        city = townAddress.getCity() != null && !townAddress.getCity().isEmpty() ? townAddress.getCity() : townAddress.getCleanCity();
        cleanCity = townAddress.getCleanCity() != null && !townAddress.getCleanCity().isEmpty()
                ? townAddress.getCleanCity() : townAddress.getCity();
        cleanPoi = townAddress.isCleanPoi();
    }

    public AddressBeforeCreating(HistoryAddress address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        lat = address.getLatitude();
        lon = address.getLongitude();
        obtainedFrom = address.getObtainedFrom();
        databaseId = address.getId();
        favorite = !TextUtils.isEmpty(address.getName());
        name = address.getName();
        entranceNumber = parseEntrance(address.getEntranceNumber());
        comment = parseComment(address.getEntranceNumber());
        apartmentNumber = parseApartment(address.getEntranceNumber());
        // The history entry's title doubles as the poi only when its POI flag is set. Its
        // clean-POI flag is an int, where 1 means true.
        poi = address.getIsPoiObject() ? address.getTitle() : null;
        cleanCity = address.getCleanCity();
        cleanPoi = address.getIsCleanPoi() == 1;
    }

    public AddressBeforeCreating(String title) {
        this.title = title;
    }

    public AddressBeforeCreating(TitledBase base) {
        throw null;
    }

    /**
     * Copies every field declared in this class. The Address-typed constructor sets title,
     * coordinates, subtitle and name, and the assignments below cover the rest.
     */
    public static AddressBeforeCreating copyFrom(AddressBeforeCreating addressBeforeCreating) {
        AddressBeforeCreating newAddress = new AddressBeforeCreating(addressBeforeCreating);
        newAddress.entranceNumber = addressBeforeCreating.entranceNumber;
        newAddress.apartmentNumber = addressBeforeCreating.apartmentNumber;
        newAddress.comment = addressBeforeCreating.comment;
        newAddress.obtainedFrom = addressBeforeCreating.obtainedFrom;
        newAddress.databaseId = addressBeforeCreating.databaseId;
        newAddress.favorite = addressBeforeCreating.favorite;
        newAddress.name = addressBeforeCreating.name;
        newAddress.geocodeStartTime = addressBeforeCreating.geocodeStartTime;
        newAddress.tmAddress = addressBeforeCreating.tmAddress;
        newAddress.poi = addressBeforeCreating.poi;
        newAddress.city = addressBeforeCreating.city;
        newAddress.cleanPoi = addressBeforeCreating.cleanPoi;
        newAddress.cleanCity = addressBeforeCreating.cleanCity;
        return newAddress;
    }

    private String getTNName(AddressAfterCreating address) {
        // Prefers a non-empty tm address and otherwise falls back to the title; a null address
        // gives null.
        return address != null ? address.getTmAddress() != null && !address.getTmAddress().isEmpty() ? address.getTmAddress() : address.getTitle() : null;
    }

    private boolean isPoi(String name) {
        // True only with at least two asterisks. With none, both indexes are -1; with exactly one,
        // they are the same index.
        return name != null && name.indexOf("*") != name.lastIndexOf("*");
    }

    /**
     * Returns the text before whichever comes first, the first '*' or the first '/'. It returns
     * null unless both characters occur.
     */
    private String getPoiName(String tmAddress) {
        if (tmAddress != null) {
            int asteriskIndex = tmAddress.indexOf("*");
            int slashIndex = tmAddress.indexOf("/");
            if (asteriskIndex > -1 && slashIndex > -1) {
                return tmAddress.substring(0, Math.min(asteriskIndex, slashIndex)).trim();
            }
        }
        return null;
    }

    /**
     * Returns the text between the first and last '/', trimmed. It returns null when there are
     * fewer than two slashes.
     */
    private String getCityName(String tmAddress) {
        if (tmAddress != null) {
            int prefix = tmAddress.indexOf("/");
            int postfix = tmAddress.lastIndexOf("/");
            if (prefix != postfix) {
                return tmAddress.substring(prefix + 1, postfix).trim();
            }
        }
        return null;
    }

    /**
     * Returns the text between the first and last '*', trimmed. With three asterisks the result
     * keeps an inner '*', which the caller strips when it is trailing.
     */
    private String getTitleName(String tmAddress) {
        if (tmAddress != null) {
            int prefix = tmAddress.indexOf("*");
            int postfix = tmAddress.lastIndexOf("*");
            if (prefix != postfix) {
                return tmAddress.substring(prefix + 1, postfix).trim();
            }
        }
        return null;
    }

    /**
     * Removes ", " and "%s" from the abbreviation resource, then deletes every match of the
     * remainder from the text. replaceAll treats that remainder as a regular expression. Empty or
     * null input gives "".
     */
    private String getCleanEntranceNumber(String entranceNumber) {
        if (! TextUtils.isEmpty(entranceNumber)) {
            String mask = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation);
            mask = mask.replaceAll(", ", "");
            mask = mask.replaceAll("%s", "");
            return entranceNumber.replaceAll(mask, "");
        } else {
            return "";
        }
    }

    @Nullable
    public static String parseEntrance(@Nullable String entrance) {
        // Parses only while cash is allowed; otherwise the result is always null.
        if (entrance != null && ! entrance.isEmpty() && OrderController.getInstance().isCashAllowed()) {
            Resources res = TaxophoneApplication.instance().getResources();

            String entrance_prefix = res.getString(R.string.entrance_internal_format).replaceAll("%s", "").trim();
            String apartment_prefix = res.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();

            int entrance_position = entrance.indexOf(entrance_prefix);
            int apartment_position = entrance.indexOf(apartment_prefix);
            if (entrance_position == -1 || entrance_position >= entrance.length()) {
                return null;
            }
            // When the apartment mark exists, the entrance is the text between the two marks. For
            // example, with marks E and A, "E 3 A12" gives "3", and non-integer text gives null.
            if (apartment_position != -1) {
                String entranceNumber = entrance.substring(entrance_position + entrance_prefix.length(), apartment_position).trim();
                if (NumberUtils.isInteger(entranceNumber)) {
                    return entranceNumber;
                }
            } else {
                // Without an apartment mark, the text after the entrance mark is cut at its first
                // space and trailing non-digits are dropped. For example, "E 3a gate" becomes
                // "3a", then "3".
                String entranceNumber = entrance.substring(entrance_position + entrance_prefix.length()).trim();
                int position = entranceNumber.indexOf(" ");
                if (position > -1) {
                    entranceNumber = entranceNumber.substring(0, position);
                }
                entranceNumber = entranceNumber.replaceAll("\\D+$", "").trim();  // delete trailing non-digits
                if (NumberUtils.isInteger(entranceNumber)) {
                    return entranceNumber;
                }
            }
        }
        return null;
    }

    /**
     * Returns everything after the last '*'. For example, "a*b*c" and "a*c" both give "c". Text
     * with no asterisk, or null or empty text, gives null.
     */
    public String unParsedEntrance(String entrance) {
        if (entrance != null && !entrance.isEmpty()) {
            int prefix = entrance.indexOf("*");
            int postfix = entrance.lastIndexOf("*");
            if (prefix > -1 && postfix > -1 && prefix != postfix) {
                return entrance.substring(postfix + 1);
            } else if (postfix > -1 && entrance.length() >= postfix + 1) {
                return entrance.substring(postfix + 1);
            }
        }
        return null;
    }

    @Nullable
    public static String parseApartment(@Nullable String entrance) {
        // Parses only while the departure flag is set. The apartment mark comes from the same
        // resource that parseEntrance and parseComment use.
        if (entrance != null && !entrance.isEmpty() && OrderController.getInstance().isDepartureFlagSet()) {
            Resources res = TaxophoneApplication.instance().getResources();
            String mark = res.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();
            int position = entrance.indexOf(mark);
            if (position != -1) {
                // The number must follow the mark directly. For "A12 gate" the cut at the first
                // space leaves "12", but for "A 12" the space sits at position 0 and leaves an
                // empty string.
                String apartmentNumber = entrance.substring(position + mark.length());
                position = apartmentNumber.indexOf(" ");
                if (position > -1) {
                    apartmentNumber = apartmentNumber.substring(0, position);
                }
                apartmentNumber = apartmentNumber.replaceAll("\\D+$", "").trim();  // delete trailing non-digits
                // After the space cut this substring uses the old position on a possibly shorter
                // string; the end is capped at the new length.
                if (position != -1) {
                    apartmentNumber = apartmentNumber.substring(0, Math.min(position, apartmentNumber.length())).trim();
                }
                if (NumberUtils.isInteger(apartmentNumber)) {
                    return apartmentNumber;
                }
            }
        }
        return null;
    }

    @Nullable
    public static String parseComment(@Nullable String entrance) {
        String comment = null;
        // Unlike the two number parsers, this one checks no OrderController flag.
        if (entrance != null && !entrance.isEmpty()) {
            Resources res = TaxophoneApplication.instance().getResources();
            String entranceStandardFormat = res.getString(R.string.entrance_internal_format).replaceAll("%s", "").trim();
            String apartmentStandartFormat = res.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();
            int prefixEntrance = entrance.indexOf(entranceStandardFormat);
            int prefixApartment = entrance.indexOf(apartmentStandartFormat);
            // When neither mark occurs, the whole text is the comment.
            if (prefixApartment != -1 || prefixEntrance != -1) {
                // Takes everything after the apartment mark (matched case-insensitively), then
                // removes one leading number with at most one space on each side. For example, "E
                // 3 A12 gate" gives "gate".
                Pattern pattern = Pattern.compile("(?<=" + apartmentStandartFormat + ")(.*)$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(entrance);
                if (matcher.find()) {
                    comment = matcher.group(1);
                }
                if (comment != null && !comment.isEmpty()) {
                    comment = comment.replaceAll("^\\s?\\d+\\s?", "").trim();
                } else {
                    // nothing after the apartment mark, fall back to the text after the entrance mark
                    comment = null;
                    pattern = Pattern.compile("(?<=" + entranceStandardFormat + ")(.*)$", Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(entrance);
                    if (matcher.find()) {
                        comment = matcher.group(1);
                        if (comment != null && !comment.isEmpty()) {
                            comment = comment.replaceAll("^\\s?\\d+\\s?", "").trim();
                        } else {
                            comment = null;
                        }
                    }
                }
            } else {
                comment = entrance;
            }
        }
        return comment;
    }

    @Override
    public boolean equals(Object address) {
        if (this == address) {
            return true;
        }
        if (address == null) {
            return false;
        }
        if (address instanceof AddressBeforeCreating) {
            boolean titleEquals = false, subtitleEquals = false, latEquals = false, longEquals = false;
            AddressBeforeCreating comparedAddress = (AddressBeforeCreating) address;
            titleEquals = comparedAddress.getTitle() == null && title == null ||
                    comparedAddress.getTitle() != null && comparedAddress.getTitle().equals(title);
            subtitleEquals = comparedAddress.getSubtitle() == null && subtitle == null ||
                    comparedAddress.getSubtitle() != null && comparedAddress.getSubtitle().equals(subtitle);
            latEquals = comparedAddress.getLatitude() == lat;
            longEquals = comparedAddress.getLongitude() == lon;
            // DO NOT COMPARE ANOTHER PARAMS
            return titleEquals && subtitleEquals && latEquals && longEquals;
        }
        return false;
    }

    public String getAdditionalInfo() {
        // Which parts are joined depends on the flags: entrance only with cash allowed, apartment
        // only with the departure flag set, and the comment in every allowed case. With neither
        // flag the result is "".
        final boolean isCashAllowed = OrderController.getInstance().isCashAllowed();
        final boolean isDepartureFlagSet = OrderController.getInstance().isDepartureFlagSet();
        final StringBuilder builder = new StringBuilder();
        if (isDepartureFlagSet && isCashAllowed) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(",");
                builder.append(apartmentNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isCashAllowed) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isDepartureFlagSet) {
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(apartmentNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        }
        // One leading and one trailing comma are removed for empty leading or trailing parts. For
        // example, an empty entrance with apartment "12" and comment "gate" gives ",12,gate",
        // which becomes "12,gate".
        String entrance = builder.toString();
        if (entrance.startsWith(",")) {
            entrance = entrance.substring(1);
        }
        if (entrance.endsWith(",")) {
            entrance = entrance.substring(0, entrance.length() - 1);
        }
        return entrance.trim();
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public String getCity() {
        return city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public String getComment() {
        return comment;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getObtainedFrom() {
        // An unset source is reported as the search source.
        return obtainedFrom != null ? obtainedFrom : OBTAINED_FROM_SEARCH;
    }

    public String getPoi() {
        return poi;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleForFavorite() {
        // Removes every comma from the title before joining. For example, title "Main St, 5" and
        // subtitle "Town" give "Main St 5, Town".
        return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public boolean isByLocationAddress() {
        // Matches either the hard-coded literal or the localized coordinates-only string, ignoring
        // case. It also requires an empty subtitle and set coordinates, which is what
        // AddressBeforeCreatingByCoordinate produces.
        final String distanceMarker = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        return title != null
                && (title.equals("По координатам") || title.equalsIgnoreCase(distanceMarker))
                && TextUtils.isEmpty(subtitle)
                && withCoordinates();
    }

    public boolean isCityExists() {
        // Checks cleanCity, not city.
        return cleanCity != null && !cleanCity.isEmpty();
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isEmptyAddress() {
        // Empty only when title, subtitle and entrance are all empty and there are no coordinates.
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(entranceNumber) && !withCoordinates();
    }

    public boolean isEmptyTitle() {
        return TextUtils.isEmpty(title);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isPoi() {
        // Based on the poi field alone, not on cleanPoi.
        return poi != null && !poi.isEmpty();
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    @Override
    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    @Override
    public boolean withCoordinates() {
        // The point 0,0 counts as no coordinates; lat 0 with lon 30 still counts as set.
        return lat != 0 || lon != 0;
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating{" +
                ", name='" + name +
                "'title='" + title + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", subtitle='" + subtitle + '\'' +
                ", entranceNumber='" + entranceNumber + '\'' +
                ", apartmentNumber='" + apartmentNumber + '\'' +
                ", comment='" + comment + '\'' +
                ", obtainedFrom='" + obtainedFrom + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", geocodeStartTime=" + geocodeStartTime +
                ", tmAddress='" + tmAddress + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
