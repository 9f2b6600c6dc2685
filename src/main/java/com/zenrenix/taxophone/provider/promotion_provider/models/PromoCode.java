/*
 * A stored code with its kind, value, expiry text and uses left. It is built from a CodeResponse
 * or read back from JSON through a Gson the caller supplies. index fixes the display order through
 * getCodesComparator. equals and hashCode let a collection detect the same code saved twice in
 * different letter case.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Comparator;

/**
 * A promo or referral code the client holds, stored as JSON in ReferralStorage. Two codes are the
 * same when kind and code match (ignoring case).
 */
@Keep
public class PromoCode {
    /**
     * The save order read by getCodesComparator; setIndex renumbers a code.
     */
    private int index;

    private String code;

    private String kind;

    // The bonus as text; a referral code holds the promo message instead.
    private String value;

    private String until;

    private int left;

    public PromoCode(CodeResponse response, int index) {
        this.index = index;
        this.code = response.getCode();
        this.kind = response.getKind();
        // The bonus is stored as text, so 150 becomes "150"; getNumberValue reads it back.
        this.value = String.valueOf(response.getBonus());
        this.until = response.getUntil();
        this.left = response.getLeft();
    }

    /**
     * Null when the text is not a stored code.
     */
    public static PromoCode fromGson(String json, Gson gson) {
        // The caller's Gson is used in both directions, so reading matches writing.
        try {
            return gson.fromJson(json, PromoCode.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toGson(Gson gson) {
        return gson.toJson(this);
    }

    /**
     * Orders codes by their index, the order they were saved in.
     */
    public static Comparator<PromoCode> getCodesComparator() {
        // Integer.compare gives the sign without subtracting the indexes.
        return (first, second) -> Integer.compare(first.index, second.index);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(code);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCode() {
        return code;
    }

    public String getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value as a number, 0 when it is not one.
     */
    public double getNumberValue() {
        try {
            // A comma is accepted as the decimal separator, so "12,5" gives 12.5; a null value
            // gives 0.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public String getUntilString() {
        return until;
    }

    public int getLeft() {
        return left;
    }

    public String getLeftString() {
        return String.valueOf(left);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PromoCode)) return false;
        PromoCode other = (PromoCode) o;
        // kind is compared exactly and code ignoring case, so ("promo", "ABC") equals ("promo",
        // "abc"). A null code matches nothing but the same object.
        return TextUtils.equals(kind, other.kind) && code != null && code.equalsIgnoreCase(other.code);
    }

    @Override
    public int hashCode() {
        // Lowercasing matches the case-insensitive equals. kind is left out of the hash, which
        // stays consistent because equal codes always hash alike.
        return code != null ? code.toLowerCase().hashCode() : 0;
    }
}
