/*
 * Gson-mapped company entry made of a key, a company name, a title, an icon base path, four
 * timestamps and a list of CityInfo. Equality depends on the key alone. getCityInfoByName searches
 * the city list by a normalized name. getIconsPath adds a fixed file suffix to the stored path.
 * The selection flag and the Bitmap icon carry no @SerializedName and are meant to be set at
 * runtime through setters.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

@Keep
public class VtmInfo {
    /**
     * Appended to iconsPath with no separator, so the stored path must already end with one.
     */
    private static final String ICON_PATH_POSTFIX = "192x192.png";

    @SerializedName("company_name")
    String companyName;

    @SerializedName("tm_key")
    String key;

    @SerializedName("geo_objects")
    ArrayList<CityInfo> cities;

    @SerializedName("title")
    String title;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName("options_timestamp")
    long optionsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    boolean isSelected;
    Bitmap icon;

    public VtmInfo() {
    }

    /**
     * Sets only the key, which is enough for equals to match this object against a full entry with
     * the same key.
     */
    public VtmInfo(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object object) {
        // Two VtmInfo objects are equal when their keys are equal, whatever their other fields.
        // Any other argument goes to Object.equals, which is an identity test and so returns false
        // here.
        if (object instanceof VtmInfo) {
            VtmInfo obj = (VtmInfo) object;
            return this.getKey().equals((obj).getKey());
        } else {
            return super.equals(object);
        }
    }

    public ArrayList<CityInfo> getCities() {
        return cities;
    }

    public CityInfo getCityInfoByName(String name) {
        // A null or empty name returns null before the city list is read.
        if (name == null || name.isEmpty()) {
            return null;
        }

        for (CityInfo item : getCities()) {
            // Both sides are lowercased with Locale.ROOT and trimmed, so " Abc " matches "abc".
            // Entries that are null or have no name are skipped, and the first match in list order
            // is returned.
            if (item != null && item.getName() != null && item.getName().toLowerCase(Locale.ROOT).trim().equals(name.toLowerCase(Locale.ROOT).trim())) {
                return item;
            }
        }

        return null;
    }

    public String getCompanyName() {
        return companyName;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * With iconsPath "icons/" this returns "icons/192x192.png"; a getter call never changes the
     * stored path.
     */
    public String getIconsPath() {
        return iconsPath + ICON_PATH_POSTFIX;
    }

    public String getKey() {
        return key;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCities(ArrayList<CityInfo> cities) {
        this.cities = cities;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCrewGroupsTimestamp(long crewGroupsTimestamp) {
        this.crewGroupsTimestamp = crewGroupsTimestamp;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIconsPath(String iconsPath) {
        this.iconsPath = iconsPath;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOptionsTimestamp(long optionsTimestamp) {
        this.optionsTimestamp = optionsTimestamp;
    }

    public void setRequirementsTimestamp(long requirementsTimestamp) {
        this.requirementsTimestamp = requirementsTimestamp;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setTaxiInfoTimestamp(long taxiInfoTimestamp) {
        this.taxiInfoTimestamp = taxiInfoTimestamp;
    }

    @Override
    public String toString() {
        // Shows only companyName, not the key used by equals.
        return "VtmInfo{" + "companyName='" + companyName + '\'' + '}';
    }
}
