/*
 * Card details and context sent to a payment gateway, serialized by Gson under the keys in the
 * annotations. Building an instance reads several singletons: the session app id, the selected
 * key, the current email and the phone number. The auth singleton must therefore be ready before
 * any instance, including the empty one, is created. After the gateway answers, the authorization
 * setters are filled in, and needToOpenSBOL, requiresAppAuthorization and requiresWebAuthorization
 * then decide how the card is authorized.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import auth.AuthProvider;

import app.client.ClientInfoRepository;

import app.startup.SessionDataLoader;

import app.garlavex.GarlaVexManager;

@Keep
public class CardForGate implements CommonCard {
    public static final String AUTH_TYPE_WEB_FORM = "web_form";
    /**
     * These three fields have no SerializedName, so Gson reads and writes them under their Java
     * field names.
     */
    private String authorizationId;
    private String authorizationPath;
    private String authorizationType;
    @SerializedName("card_phone")
    private String cardPhone;
    @SerializedName("card_cvv")
    private String cvv;
    @SerializedName("card_expiry")
    private String expiry;
    @SerializedName("card_holder")
    private String holder;
    @SerializedName("card_number")
    private String number;
    @SerializedName("owner_id")
    private String ownerId = SessionDataLoader.getInstance().getAppId();
    @SerializedName("owner_type")
    private String ownerType = "client";
    @SerializedName("phone")
    private String phone;
    @SerializedName("taxi_id")
    private String taxiId = GarlaVexManager.getInstance().getSelectedVtmKey();
    @SerializedName("email")
    private String email;

    public CardForGate(String number, String holder, String expiry, String cvv) {
        // Dashes are stripped, so "1234-5678" becomes "12345678". The number must not be null, or
        // the replaceAll call throws.
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        this.email = ClientInfoRepository.getInstance().getCurrentEmail();
        // Only digits are kept, so "+1 (202) 555-0100" becomes "12025550100". The auth phone
        // number must be non-null here.
        this.phone = AuthProvider.getInstance().getPhoneNumber().replaceAll("[^0-9]", "");
    }

    /**
     * This still runs the full constructor, so it reads the same singletons and needs them ready.
     */
    public static CardForGate getEmpty() {
        return new CardForGate("", "", "", "");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number != null ? number : "";
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public boolean needToOpenSBOL() {
        boolean needToOpenSBOL = false;
        // Returns true only when the type is exactly "app2app" and the path starts with "sberpay";
        // a null type or path gives false.
        if (authorizationType != null && authorizationType.equals("app2app")) {
            needToOpenSBOL = authorizationPath != null && authorizationPath.startsWith("sberpay");
        }
        return needToOpenSBOL;
    }

    /**
     * This is the exact complement of requiresWebAuthorization, so a null or unknown type counts
     * as app authorization.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
