/*
 * Gson model of a device record: an owner, two timestamp strings and a nested fingerprint of
 * browser-style properties under "info". The full constructor flattens all nine fingerprint
 * arguments into a new nested object. getInfo returns that same nested instance. The no-argument
 * constructors let Gson create both classes when reading JSON.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
@SuppressWarnings({"unused", "RedundantSuppression"})
public class DeviceInfo {
    // Serialized as the nested "info" object. Its fields are written only through the constructor
    // or by Gson.
    static class DeviceFingerprint {

        @SerializedName("ip")
        private String ip;

        @SerializedName("tz")
        private String timeZone;

        @SerializedName("language")
        private String language;

        @SerializedName("user_agent")
        private String userAgent;

        /**
         * Plain int and boolean fields default to 0 and false when the JSON leaves them out.
         */
        @SerializedName("color_depth")
        private int colorDepth;

        @SerializedName("java_enabled")
        private boolean javaEnabled;

        @SerializedName("screen_width")
        private int screenWidth;

        @SerializedName("screen_height")
        private int screenHeight;

        @SerializedName("accept_header")
        private String acceptHeader;

        public DeviceFingerprint() {

        }

        public DeviceFingerprint(String ip, String timeZone, String language, String userAgent, int colorDepth, boolean javaEnabled, int screenWidth, int screenHeight, String acceptHeader) {
            this.ip = ip;
            this.timeZone = timeZone;
            this.language = language;
            this.userAgent = userAgent;
            this.colorDepth = colorDepth;
            this.javaEnabled = javaEnabled;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.acceptHeader = acceptHeader;
        }
    }

    @SerializedName("owner_id")
    private String ownerId;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("info")
    private DeviceFingerprint info;

    public DeviceInfo() {

    }

    // The first three arguments stay on the outer object. The other nine go, in the same order,
    // into the nested fingerprint.
    public DeviceInfo(String ownerId, String createdAt, String updatedAt, String ip, String timeZone, String language, String userAgent, int colorDepth, boolean javaEnabled, int screenWidth, int screenHeight, String acceptHeader) {
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.info = new DeviceFingerprint(ip, timeZone, language, userAgent, colorDepth, javaEnabled, screenWidth, screenHeight, acceptHeader);
    }

    // Every string is empty and every number is 0, with javaEnabled false. The nested fingerprint
    // is still created, so getInfo does not return null.
    public static DeviceInfo getEmpty() {
        return new DeviceInfo("", "", "", "", "", "",
            "", 0, false, 0, 0, "");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public DeviceFingerprint getInfo() {
        return info;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
