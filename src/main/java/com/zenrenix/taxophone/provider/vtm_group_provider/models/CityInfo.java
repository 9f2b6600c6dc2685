/*
 * Gson-mapped city entry: an id, a list position, a name, flags for visibility and selection, a
 * nested VtmInfo, a polygon and a CityCircle with a center and two radii. Two entries are tested
 * for sameness in two ways. equals compares names while isTheSameGeoObject compares ids, so
 * callers must pick the one that suits them. CityInfoComparator sorts entries by their position
 * field. CityCircle treats a zero coordinate as "no center". Its validity checks combine that rule
 * with one of its two radii.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import polygon.Polygon2;

import java.util.Comparator;

@Keep
public class CityInfo {
    @SerializedName("id")
    private int geoObjectId;

    @SerializedName("position_in_list")
    private int position;

    @SerializedName("name")
    private String name;

    @SerializedName("is_visible")
    private boolean isVisible;

    @SerializedName("city_circle")
    private CityCircle cityCircle;

    @SerializedName("vtm_info")
    private VtmInfo vtmInfo;

    @SerializedName("is_selected")
    private boolean isSelected;

    @SerializedName("polygon")
    private Polygon2 polygon;

    public Polygon2 getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon2 polygon) {
        this.polygon = polygon;
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails instanceof, so equals(null) returns false without touching the
        // name.
        if (!(object instanceof CityInfo)) {
            return false;
        }
        // Only names are compared, ignoring case, so entries with different ids but names "Abc"
        // and "ABC" are equal, and a null name on this side makes the result false.
        return name != null && name.equalsIgnoreCase(((CityInfo) object).name);
    }

    @Keep
    public static class CityInfoComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo first, CityInfo second) {
            // If either argument is null the pair is reported as equal (0) rather than throwing,
            // so nulls stay wherever the sort leaves them.
            if (first != null && second != null) {
                if (first.getPosition() < second.getPosition()) {
                    return -1;
                } else if (second.getPosition() < first.getPosition()) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    @Keep
    public static class CityCircle {
        @SerializedName(value = "latitude")
        private double latitude;
        @SerializedName(value = "longitude")
        private double longitude;
        @SerializedName(value = "company_radius")
        private int companyRadius;
        @SerializedName(value = "radius")
        private int radius;

        public CityCircle(double latitude, double longitude, int radius, int companyRadius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.companyRadius = companyRadius;
        }

        /**
         * A coordinate of exactly 0 counts as absent, so a center on the equator or the prime
         * meridian is reported as missing.
         */
        public boolean centerExists() {
            return latitude != 0 && longitude != 0;
        }

        public int getCompanyRadius() {
            return companyRadius;
        }

        public double getLatitude() {
            return latitude;
        }

        /**
         * Builds a new Location with a fixed provider label on each call, setting only latitude
         * and longitude.
         */
        public Location getLocation() {
            Location location = new Location("dumb provider");
            location.setLatitude(this.latitude);
            location.setLongitude(this.longitude);
            return location;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

        /**
         * Center (10.0, 20.0) with radius 0 and companyRadius 500 fails this check but passes
         * isValidForRadiusCheck, since each check tests a different radius.
         */
        public boolean isValid() {
            return latitude != 0 && longitude != 0 && radius > 0;
        }

        public boolean isValidForRadiusCheck() {
            return latitude != 0 && longitude != 0 && companyRadius > 0;
        }
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    public int getGeoObjectId() {
        return geoObjectId;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Compares ids only and ignores names; a null argument returns false.
     */
    public boolean isTheSameGeoObject(CityInfo object) {
        if (object == null) {
            return false;
        }
        return geoObjectId == object.geoObjectId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setCityCircle(CityCircle cityCircle) {
        this.cityCircle = cityCircle;
    }

    public void setGeoObjectId(int geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setVtmInfo(VtmInfo vtmInfo) {
        this.vtmInfo = vtmInfo;
    }

    /**
     * A null name prints as "null" in front of the id and position.
     */
    public String toString() {
        return this.name + " geoObjectId=" + geoObjectId + " position=" + position;
    }
}
