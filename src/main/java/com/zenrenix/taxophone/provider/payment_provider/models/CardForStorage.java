/*
 * Gson model of a saved card as the server lists it, with id, masked number, brand, payment system
 * and the authorized, sbp and family flags. The string fields start as empty strings, so instances
 * built without JSON return "" rather than null. Display helpers turn the stored number into forms
 * for the UI. Brand checks combine the brand string with the aggregator type, so one brand value
 * can be reported differently for Sber Pay cards.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import app.log.AppLogger;

@Keep
public class CardForStorage implements CommonCard {
    private static final String BRAND_MASTERCARD = "mastercard";
    private static final String BRAND_MASTER_CARD = "master_card";
    private static final String BRAND_VISA = "visa";
    private static final String JCB_CARD = "jcb";
    private static final String SBER_PAY = "sberPay";
    @SerializedName("id")
    private String cardId = "";
    @SerializedName("number")
    private String number = "";
    /**
     * This field has no SerializedName, so Gson maps it under the field name userPhone.
     */
    private String userPhone = "";
    @SerializedName("brand")
    private String brand = "";
    @SerializedName("payment_system")
    private String paymentSystem = "";
    @SerializedName("authorized")
    private boolean isAuthorized;
    @SerializedName("is_sbp")
    private boolean sbp;
    @SerializedName("aggregator_type")
    private String aggregatorType;
    @SerializedName("family_available")
    private boolean familyAvailable;

    public String getCardId() {
        return cardId;
    }

    public String getNumber() {
        // Each ASCII asterisk is replaced with the "∗" operator sign used in getTruncatedNumber,
        // so both display forms look alike.
        return number != null ? number.replaceAll("\\*", "∗") : "";
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getTruncatedNumber() {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        try {
            // A number shorter than four characters throws StringIndexOutOfBoundsException, which
            // is logged below, and null is returned. Trimming comes after the cut, so a value such
            // as "123 " trims to "123", fails the pattern and also gives null.
            String lastFourDigits = number.substring(number.length() - 4).trim();

            Pattern pattern = Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE);
            if (pattern.matcher(lastFourDigits).matches()) {
                // For example, a stored "****1234" is shown as "∗∗∗∗1234".
                return "∗∗∗∗" + lastFourDigits;
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isBrandMasterCard() {
        // The "mastercard" spelling counts whatever the aggregator is, while "master_card" counts
        // only for cards that are not Sber Pay.
        return (brand.equals(BRAND_MASTERCARD)) || (brand.equals(BRAND_MASTER_CARD) && !isSberPayCard());
    }

    public boolean isBrandVisa() {
        return (brand.equals(BRAND_VISA)) && !isSberPayCard();
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isSberPayCard() {
        // The match is exact and case-sensitive against "sberPay".
        return aggregatorType != null && aggregatorType.equals(SBER_PAY);
    }

    public boolean isSbp() {
        return sbp;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setSbp(boolean sbp) {
        this.sbp = sbp;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
