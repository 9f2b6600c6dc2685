/*
 * Process-wide holder of one link. getInstance creates it lazily, isInitialized reports whether it
 * exists without creating it, and destroy drops it so the next getInstance starts empty. The
 * fields are filled through setters; the addresses and partner values are null and crewTypeId is 0
 * until set.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * The order a compare-taxi link opened the app with: partner, addresses and crew type. It exists
 * from the first getInstance() until destroy().
 */
public class CompareTaxiLink {
    private static CompareTaxiLink instance;

    private String partnerId;

    private String partnerCode;

    private AddressBeforeCreating addressFrom;

    private AddressBeforeCreating addressTo;

    private int crewTypeId;

    public static CompareTaxiLink getInstance() {
        // Checking isInitialized first avoids creating an empty holder just by asking for one.
        if (instance == null) {
            instance = new CompareTaxiLink();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void destroy() {
        // References taken earlier keep their values; only the next getInstance returns a fresh
        // holder.
        instance = null;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public AddressBeforeCreating getAddressFrom() {
        return addressFrom;
    }

    public void setAddressFrom(AddressBeforeCreating addressFrom) {
        this.addressFrom = addressFrom;
    }

    public AddressBeforeCreating getAddressTo() {
        return addressTo;
    }

    public void setAddressTo(AddressBeforeCreating addressTo) {
        this.addressTo = addressTo;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }
}
