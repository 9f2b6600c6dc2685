/*
 * Gson-mapped referral record with one-letter JSON keys; isValid holds only when source is
 * "referrer", method is "refcode" and the code is non-empty, and needs all three fields non-null.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

public class ReferralCode {

    @SerializedName("c")
    private final String code;

    @SerializedName("m")
    private final String method;

    @SerializedName("s")
    private final String source;

    public ReferralCode(String code, String method, String source) {
        this.code = code;
        this.method = method;
        this.source = source;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isValid() {
        return this.source.equals("referrer") && this.method.equals("refcode") && this.code.length() > 0;
    }

}
