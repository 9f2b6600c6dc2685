/*
 * Serves as the Gson request body for a preliminary order cost calculation, with each field sent
 * under the JSON key in its annotation. Callers fill it through setters. setAddresses turns each
 * AddressBeforeCreating into an AddressAfterCreating and appends it to a list that starts empty.
 * isDepartureExists then reads the first entry of that list as the departure point. The nested
 * Address type carries a title and a latitude/longitude pair and reports whether that pair is set.
 */
package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderPreliminaryCostRequest {

    /**
     * Starts as an empty list so setAddresses can append to it without a null check.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;

    @SerializedName("crew_group")
    private int crewGroupId;

    @SerializedName("need_combined_order_cost")
    private boolean needCombinedOrderCost;

    @SerializedName("need_route")
    private boolean needRoute;

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    /**
     * Stored under the name orderTime but sent as "source_time".
     */
    @SerializedName("source_time")
    private String orderTime;

    @SerializedName("comment")
    private String comment;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("cashless")
    private boolean cashless;

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public boolean isCashless() {
        return cashless;
    }

    /**
     * Treats the first address as the departure point. Returns false for a null or empty list, a
     * null first entry, or a first entry that withCoordinates reports as lacking coordinates.
     */
    public boolean isDepartureExists() {
        if (addresses == null || addresses.isEmpty()) return false;
        AddressAfterCreating departureAddress = addresses.get(0);
        return departureAddress != null && departureAddress.withCoordinates();
    }

    /**
     * Appends to the current list and never clears it, so calling this twice sends both sets of
     * addresses. An empty argument adds one default AddressAfterCreating as a placeholder, so the
     * list is never left empty. A null argument throws NullPointerException at isEmpty.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        if (addresses.isEmpty()) {
            this.addresses.add(new AddressAfterCreating());
        } else {
            for (AddressBeforeCreating addressBeforeCreating : addresses) {
                // Null entries are skipped, so the sent list can be shorter than the argument. For
                // example, [a, null, b] yields two addresses.
                if (addressBeforeCreating != null) {
                    AddressAfterCreating afterCreating = new AddressAfterCreating(addressBeforeCreating,
                            true);
                    this.addresses.add(afterCreating);
                }
            }
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setNeedCombinedOrderCost(boolean needCombinedOrderCost) {
        this.needCombinedOrderCost = needCombinedOrderCost;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    @Keep
    public static class Address implements ICoordinated, ITitled {

        @SerializedName("address")
        private final String title;
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;

        /**
         * Gives the final title field a value, an empty string, when no source address is
         * supplied.
         */
        private Address() {
            this.title = "";
        }

        /**
         * Copies the title and coordinates once, so later changes to the source object do not
         * reach this Address.
         */
        Address(AddressBeforeCreating addressBeforeCreating) {
            this.title = addressBeforeCreating.getTitle();
            this.latitude = addressBeforeCreating.getLatitude();
            this.longitude = addressBeforeCreating.getLongitude();
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean withCoordinates() {
            // Counts a point as located if either coordinate is non-zero. Latitude 0 with
            // longitude 37.6 gives true, while (0, 0) is treated as missing.
            return this.latitude != 0 || this.longitude != 0;
        }
    }
}
