/*
 * Holds an address split into city, street, house and part, and builds a search query from a raw
 * address string by dropping the city from it. Equality compares all four parts, ignoring case.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import java.util.StringTokenizer;

@Keep
public class HeuristicAddress {

    /**
     * The parts start as empty strings so that equals can call equalsIgnoreCase on them without a
     * null check.
     */
    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof HeuristicAddress)) return false;

        HeuristicAddress otherAddress = (HeuristicAddress) other;
        return this.city.equalsIgnoreCase(otherAddress.city) &&
                this.street.equalsIgnoreCase(otherAddress.street) &&
                this.house.equalsIgnoreCase(otherAddress.house) &&
                this.part.equalsIgnoreCase(otherAddress.part);
    }

    public String getCity() {
        return city;
    }

    public String getHouse() {
        return house;
    }

    public String getPart() {
        return part;
    }

    /**
     * Returns the input with every space-separated token equal to the city (ignoring case)
     * removed, and rejoins the remaining tokens with single spaces. The contains test is a
     * substring match: for city "Kyiv", the input "Kyiv Main St 5" gives "Main St 5", while
     * "Kyivska St 5" enters the branch, matches no token and comes back as "Kyivska St 5". A null
     * input is returned unchanged.
     */
    public String getSearchString(String initialAddress) {
        if (initialAddress != null) {
            if (city != null && initialAddress.toLowerCase().contains(city.toLowerCase())) {

                StringTokenizer st = new StringTokenizer(initialAddress, " ", false);
                StringBuilder sb = new StringBuilder();
                while (st.hasMoreElements()) {
                    String token = st.nextToken().trim();
                    if (!token.equalsIgnoreCase(city)) {
                        sb.append(token).append(" ");
                    }
                }
                initialAddress = sb.toString().trim();
            }
        }
        return initialAddress;
    }

    public String getStreet() {
        return street;
    }

    /**
     * A null or empty house gives true; only a non-empty house gives false.
     */
    public boolean needToUseAllString() {
        if (house == null || house.isEmpty()) return true;
        return false;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        return "HeuristicAddress{" +
                "city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", part='" + part + '\'' +
                '}';
    }
}
