/*
 * The same lazy holder as CompareTaxiLink, but with no way to drop it, so once created it lives as
 * long as the process. Both fields are null until set.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

/**
 * The partner a partner link opened the app with; new orders carry its id and code.
 */
public class PartnerLink {
    private static PartnerLink instance;

    private String partnerId;

    private String partnerCode;

    public static PartnerLink getInstance() {
        if (instance == null) {
            instance = new PartnerLink();
        }
        return instance;
    }

    /**
     * Lets callers check for a link without creating one.
     */
    public static boolean isInitialized() {
        return instance != null;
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
}
