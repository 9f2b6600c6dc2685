/*
 * Wraps PreferencesStore with fixed keys for the auth token, phone number, user name, accepted
 * privacy policy version and last SMS request time. The temporary auth value is the one exception:
 * its key is suffixed with the key selected in GarlaVexManager, so each selection keeps its own
 * value. Each getter reads the same key its setter writes.
 */
package app.auth;

import app.garlavex.GarlaVexManager;

import app.prefs.PreferencesStore;

import java.util.Date;

public abstract class AuthStorage {
    public static String getAuthToken() {
        return PreferencesStore.getString("AuthToken");
    }

    public static Date getLastSmsRequestTime() {
        // -1 is the sentinel for a missing value, so an absent entry reads as null rather than as
        // a date.
        long lastSmsRequestTime = PreferencesStore.getLongOrMinusOne("LastSmsRequestTime");
        return lastSmsRequestTime != -1 ? new Date(lastSmsRequestTime) : null;
    }

    public static String getPhoneNumber() {
        return PreferencesStore.getString("PhoneNumber");
    }

    public static int getPrivacyPolicyVersion() {
        // Reads 0 until a version has been stored.
        return PreferencesStore.getIntWithDefault("PrivacyPolicyVersion", 0);
    }

    public static String getTempAuth() {
        return PreferencesStore.getString(getTempAuthKey());
    }

    private static String getTempAuthKey() {
        // String concatenation turns a null selected key into the suffix "null", and switching the
        // selection changes which value the get, set and clear methods see.
        return "TempAuth" + GarlaVexManager.getInstance().getSelectedVtmKey();
    }

    public static String getUserName() {
        return PreferencesStore.getString("UserName");
    }

    public static void clearAuthToken() {
        // Uses the synchronous removal, unlike the other clear methods.
        PreferencesStore.removeKeySync("AuthToken");
    }

    public static void clearPhoneNumber() {
        PreferencesStore.removeKey("PhoneNumber");
    }

    public static void clearTempAuth() {
        PreferencesStore.removeKey(getTempAuthKey());
    }

    public static void clearUserName() {
        PreferencesStore.removeKey("UserName");
    }

    public static void setTempAuth(String value) {
        PreferencesStore.putString(getTempAuthKey(), value);
    }

    public static void setAuthToken(String authToken) {
        PreferencesStore.putString("AuthToken", authToken);
    }

    public static void setLastSmsRequestTime(Date date) {
        // The date must be non-null; it is stored as epoch milliseconds.
        PreferencesStore.putLong("LastSmsRequestTime", date.getTime());
    }

    public static void setPhoneNumber(String phoneNumber) {
        PreferencesStore.putString("PhoneNumber", phoneNumber);
    }

    public static void setPrivacyPolicyVersion(int version) {
        PreferencesStore.putInt("PrivacyPolicyVersion", version);
    }

    public static void setUserName(String value) {
        PreferencesStore.putString("UserName", value);
    }
}
