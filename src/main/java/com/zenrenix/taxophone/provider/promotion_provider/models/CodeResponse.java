/*
 * Gson model filled from the server fields named in SerializedName. code has no server field and
 * is set by the caller, and kind can be overwritten. getUnknown builds an instance with only kind
 * set, and PromoCode copies its values from this class.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A checked promo or referral code ("data" of the check-code answer), or one entry of the
 * client's "promo_codes" list, where the code itself comes as "name".
 */
@Keep
public class CodeResponse {
    @SerializedName("kind")
    private String kind;

    @SerializedName("name")
    private String name;

    // Not sent by the server: the checked code is attached with setCode.
    private String code;

    @SerializedName("is_activated")
    private boolean activated;

    /**
     * Missing numeric fields stay 0, activated stays false, and missing strings stay null.
     */
    @SerializedName("bonus")
    private int bonus;

    @SerializedName("valid_until")
    private String until;

    @SerializedName("uses_left")
    private int left;

    /**
     * The answer to a successful check that carries no code data.
     */
    public static CodeResponse getUnknown() {
        // Every field except kind keeps its default: null name, code and until, false activation,
        // and 0 bonus and uses.
        CodeResponse response = new CodeResponse();
        response.kind = "unknown";
        return response;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getBonus() {
        return bonus;
    }

    public String getUntil() {
        return until;
    }

    public int getLeft() {
        return left;
    }
}
