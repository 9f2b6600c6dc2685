/*
 * Holds one address entry for the saved-address history: title, subtitle, entrance, coordinates,
 * how it was obtained, a use count, the last trip date and a SHA-1 key built from title plus
 * subtitle. Each constructor converts one source model (favourite, geocoder suggestion, created or
 * draft order address, search suggestion, displayed address, or another entry) and fills only the
 * fields that source provides. Constructors that build a full history record set count to 1, stamp
 * the current date and compute the hash; the rest leave those at their defaults. Two comparators
 * order entries by last trip date or by name.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import address.model.DisplayingAddress;

import app.log.AppLogger;
import app.search.AddressSuggestion;
import app.util3.StringUtils;

@Keep
public class HistoryAddress implements ICoordinated, ITitled {

    private Integer id;
    private String title;
    private String subtitle;
    private String entranceNumber;
    /**
     * A (0,0) pair is read as "no coordinates" by withCoordinates and isEmpty.
     */
    private double lat;
    private double lon;
    private String obtainedFrom;
    private int count;
    private Date lastTripDate;
    /**
     * Lowercase hex SHA-1 of title + subtitle after punctuation stripping; null when hashing fails
     * or the source constructor never sets it.
     */
    private String hash;
    private String name;
    /**
     * Stored as 0 or 1 rather than boolean; getIsPoiObject treats only 1 as true.
     */
    private int isPoi = 0;
    private int isCleanPoi = 0;
    private String cleanCity;

    public static final int SIGNIFICANT_DECIMALS = 6;

    public HistoryAddress(){
    }

    /**
     * A null or empty favourite leaves every field at its default, so the result reports isEmpty()
     * as true. For a non-POI favourite the favourite's subtitle becomes the title and its title
     * becomes the subtitle, and the hash is computed from that swapped order.
     */
    public HistoryAddress(ClientInfo.Favourite savedAddress) {
        if(savedAddress != null && !savedAddress.isEmptyAddress()){
            if(savedAddress.isPoi()) {
                this.title = savedAddress.getTitleFromPoiAddress();
                this.subtitle = savedAddress.getSubtitleFromPoiAddress();
                this.entranceNumber = savedAddress.getEntrance();
                this.lat = savedAddress.getLatitude();
                this.lon = savedAddress.getLongitude();
                this.name = savedAddress.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = this.getSha1Hex(this.title + this.subtitle);
                this.isPoi = 1;
            } else {
                this.title = savedAddress.getSubtitle();
                this.subtitle = savedAddress.getTitle();
                this.entranceNumber = savedAddress.getEntrance();
                this.lat = savedAddress.getLatitude();
                this.lon = savedAddress.getLongitude();
                this.name = savedAddress.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = this.getSha1Hex(this.title + this.subtitle);
                this.isPoi = 0;
            }
        }
    }

    /**
     * Copies the database id but sets no count, date or hash, so count stays 0, lastTripDate and
     * hash stay null, and equals() never matches this entry to another instance because it
     * requires a non-null hash. isPoi is 1 only for a non-null, non-empty POI string.
     */
    public HistoryAddress(SuggestedAddress suggestedAddress) {
        if(suggestedAddress != null){

            this.id = suggestedAddress.getDatabaseId();
            this.title = suggestedAddress.getTitle();
            this.subtitle = suggestedAddress.getSubtitle();
            this.entranceNumber = suggestedAddress.getEntranceNumber();
            this.lat = suggestedAddress.getLatitude();
            this.lon = suggestedAddress.getLongitude();
            this.isPoi = suggestedAddress.getPoi() != null && !suggestedAddress.getPoi().isEmpty() ? 1 : 0;
            this.name = suggestedAddress.getName();
        }
    }

    /**
     * The entrance is pulled from the raw address string by findEntrance instead of a dedicated
     * field.
     */
    public HistoryAddress(AddressAfterCreating addressAfterCreating) {
        if(addressAfterCreating != null && !addressAfterCreating.isEmptyAddress()){
            this.title = addressAfterCreating.getAddressTitle(AddressAfterCreating.RoutePoint2.ARRIVAL, "");
            this.subtitle = addressAfterCreating.getAddressSubtitle();
            this.entranceNumber = findEntrance(addressAfterCreating.getTmAddress());
            this.lat = addressAfterCreating.getLatitude();
            this.lon = addressAfterCreating.getLongitude();
            this.name = addressAfterCreating.getName();
            this.count = 1;
            this.lastTripDate = new Date();
            this.hash = this.getSha1Hex(this.title + this.subtitle);
        }
    }

    /**
     * The argument is dereferenced without a null check. Unlike the other converters, this one
     * also carries obtainedFrom, the clean-POI flag and the clean city.
     */
    public HistoryAddress(AddressBeforeCreating addressBeforeDraw) {
        this.title = addressBeforeDraw.getTitle();
        this.subtitle = addressBeforeDraw.getSubtitle();
        // Drops one trailing comma, e.g. "Moscow, " is trimmed to "Moscow," and then cut to
        // "Moscow", so it does not appear in the title+subtitle hash.
        if(this.subtitle != null && this.subtitle.trim().endsWith(",")){
            this.subtitle = this.subtitle.trim();
            this.subtitle = this.subtitle.substring(0, this.subtitle.length()-1);
        }
        // The formatted entrance may come back as "*2"; removeLeadingAsterisk turns it into "2".
        this.entranceNumber = removeLeadingAsterisk(new AddressAfterCreating(addressBeforeDraw, true)
                .getFormattedEntranceNumber(addressBeforeDraw, true));
        this.lat = addressBeforeDraw.getLatitude();
        this.lon = addressBeforeDraw.getLongitude();
        this.obtainedFrom = addressBeforeDraw.getObtainedFrom();
        this.count = 1;
        this.lastTripDate = new Date();
        this.hash = this.getSha1Hex(this.title + this.subtitle);
        this.id = addressBeforeDraw.getDatabaseId();
        this.isPoi = addressBeforeDraw.isPoi() ? 1 : 0;
        this.name = addressBeforeDraw.getName();
        this.isCleanPoi = addressBeforeDraw.isCleanPoi() ? 1 : 0;
        // An empty clean city is stored as null so callers only need a null check.
        this.cleanCity = this.cleanCity = addressBeforeDraw.getCleanCity() != null && !addressBeforeDraw.getCleanCity().isEmpty() ? addressBeforeDraw.getCleanCity() : null;
    }

    /**
     * Copies field references, so the Date instance is shared with the source. isCleanPoi and
     * cleanCity are not copied and keep their defaults of 0 and null.
     */
    public HistoryAddress(HistoryAddress historyAddress){
        if(historyAddress != null) {
            this.id = historyAddress.id;
            this.title = historyAddress.title;
            this.subtitle = historyAddress.subtitle;
            this.entranceNumber = historyAddress.entranceNumber;
            this.lat = historyAddress.lat;
            this.lon = historyAddress.lon;
            this.obtainedFrom = historyAddress.obtainedFrom;
            this.count = historyAddress.count;
            this.lastTripDate = historyAddress.lastTripDate;
            this.hash = historyAddress.hash;
            this.name = historyAddress.name;
            this.isPoi = historyAddress.isPoi;
        }
    }

    /**
     * Keeps the suggestion's own count and last date rather than resetting them, so history
     * statistics survive the conversion.
     */
    public HistoryAddress(AddressSuggestion suggestion) {
        this.title = suggestion.getValue();
        this.subtitle = suggestion.getItemText();
        this.entranceNumber = suggestion.getEntrance();
        this.lat = suggestion.getLatitude();
        this.lon = suggestion.getLongitude();
        this.obtainedFrom = suggestion.getSearchType();
        this.count = suggestion.getCount();
        this.lastTripDate = suggestion.getLastDate();
        this.hash = getSha1Hex(title + subtitle);
    }

    public HistoryAddress(DisplayingAddress displayingAddress) {
        if(displayingAddress != null) {
            this.title = displayingAddress.getTitle();
            this.subtitle = displayingAddress.getSubtitle();
            this.entranceNumber = displayingAddress.getEntranceNumber();
            this.lat = displayingAddress.getLatitude();
            this.lon = displayingAddress.getLongitude();
            this.count = 1;
            this.lastTripDate = new Date();
            this.hash = this.getSha1Hex(this.title + this.subtitle);
            this.name = displayingAddress.getName();
            this.id = displayingAddress.getId();
        }
    }

    /**
     * Takes the text from the last '*' to the end and keeps only its digits: "Main St 5 *3" gives
     * "3", while a bare "*" or no '*' at all gives null.
     */
    private String findEntrance(String address) {
        String entrance = null;
        int index = address.lastIndexOf("*");
        if (index != -1) {
            entrance = address.substring(index);
            entrance = entrance.replaceAll("\\D+", "");
            if (entrance.isEmpty()) {
                entrance = null;
            }
        }
        return entrance;
    }

    /**
     * Because the input is title + subtitle, a null part is hashed as the text "null". Each byte
     * is widened to 0..255 and 0x100 is added so it always prints as three hex digits, then the
     * leading '1' is cut: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
     * "ff". That yields 40 characters with zero padding kept.
     */
    private String getSha1Hex(String clear) {
        clear = StringUtils.stripPunctuation(clear);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = md.digest(clear.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte item : b) {
                sb.append(Integer.toString((item & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
            return null;
        }
    }

    private String removeLeadingAsterisk(String entranceNumber) {
        String result = entranceNumber;
        if (result != null && result.startsWith("*")) {
            result = result.substring(1);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean same = true;

        if (this == o) return true;
        if (getClass() != o.getClass()) return false;
        HistoryAddress that = (HistoryAddress) o;

        same &= !(this.id != null && that.id != null && !this.id.equals(that.id));
        same &= this.title != null && this.title.equals(that.title);
        same &= this.subtitle != null && this.subtitle.equals(that.subtitle);
        same &= !(this.entranceNumber != null && that.entranceNumber != null && !this.entranceNumber.equals(that.entranceNumber));
        same &= !(Double.compare(this.lat, that.lat) != 0);
        same &= !(Double.compare(this.lon, that.lon) != 0);
        same &= !(this.obtainedFrom != null && that.obtainedFrom != null && !this.obtainedFrom.equals(that.obtainedFrom));
        same &= !(this.count != that.count);
        same &= this.hash != null && this.hash.equals(that.hash);
        same &= !(this.isPoi != that.isPoi);

        return same;
    }

    @Override
    public int hashCode() {
        // Only fields that equals() always compares are used, since null id, entrance and
        // obtainedFrom match anything.
        return Objects.hash(title, subtitle, lat, lon, count, hash, isPoi);
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public void setCleanCity(String cleanCity) {
        this.cleanCity = cleanCity;
    }

    public int getCount() {
        return count;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public String getHash() {
        return hash;
    }

    public Integer getId() {
        return id;
    }

    public int getIsCleanPoi() {
        return isCleanPoi;
    }

    public void setIsCleanPoi(int isCleanPoi) {
        this.isCleanPoi = isCleanPoi;
    }

    public int getIsPoi() {
        return isPoi;
    }

    public void setIsPoi(int isPoi) {
        this.isPoi = isPoi;
    }

    public boolean getIsPoiObject() {
        return isPoi == 1;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public double getLat() {
        return lat;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * An entry is empty when it has no title, or when the title is "" and it has neither a
     * subtitle nor coordinates; an empty title with non-zero coordinates still counts as
     * non-empty.
     */
    public boolean isEmpty(){
        return this.title == null ||
                (this.title.isEmpty() &&
                        (this.subtitle == null || this.subtitle.isEmpty()) &&
                        this.lat == 0 &&
                        this.lon == 0);
    }

    /**
     * Looser than equals(): title and subtitle are each compared case-insensitively after removing
     * commas, periods, whitespace and '+', so "Lenin St., 5" and "lenin st 5" both reduce to
     * "leninst5" and match. A null on either side for a field counts as a match, and no other
     * field is checked.
     */
    public boolean isTheSameAddress(HistoryAddress addressToCheck){
        return !(this.title != null && addressToCheck.title != null
                && !this.title.replaceAll("[,.\\s+]", "").equalsIgnoreCase(addressToCheck.title.replaceAll("[,.\\s+]", "")))
                && !(this.subtitle != null && addressToCheck.subtitle != null
                && !this.subtitle.replaceAll("[,.\\s+]", "").equalsIgnoreCase(addressToCheck.subtitle.replaceAll("[,.\\s+]", "")));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "HistoryAddress{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", entranceNumber='" + entranceNumber + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", obtainedFrom='" + obtainedFrom + '\'' +
                ", count=" + count +
                ", lastTripDate=" + lastTripDate +
                ", hash='" + hash + '\'' +
                ", name='" + name + '\'' +
                ", isPoi=" + isPoi +
                ", isCleanPoi=" + isCleanPoi +
                ", cleanCity='" + cleanCity + '\'' +
                '}';
    }

    @Override
    public boolean withCoordinates() {
        // Only exactly 0 for both coordinates means none were set; an address on the equator still
        // counts as having coordinates if its longitude is non-zero.
        return lat != 0 || lon != 0;
    }

    /**
     * Puts the newest trips first by comparing adr2's date to adr1's.
     */
    public static class LastTripDateComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress adr1, HistoryAddress adr2) {
            // A null entry or a null date sorts after every dated entry.
            if (adr1 == null || adr1.lastTripDate == null){
                return (adr2 == null || adr2.lastTripDate == null) ? 0 : 1;
            }
            if (adr2 == null || adr2.lastTripDate == null){
                return -1;
            }
            return adr2.lastTripDate.compareTo(adr1.lastTripDate);
        }
    }

    /**
     * Orders by case-sensitive natural String order; if either entry or name is null the pair is
     * treated as a tie.
     */
    public static class NameComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress adr1, HistoryAddress adr2) {
            if (adr1 == null || adr2 == null ||
                    adr1.name == null || adr2.name == null){
                return 0;
            }
            return adr1.name.compareTo(adr2.name);
        }
    }
}
