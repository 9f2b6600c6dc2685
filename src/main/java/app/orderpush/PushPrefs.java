/*
 * Reads and writes four push-related values in PreferencesStore under fixed string keys, each
 * getter paired with a setter on the same key.
 */
package app.orderpush;

import app.prefs.PreferencesStore;

public abstract class PushPrefs {

    /**
     * Defaults to true when nothing is stored, so push is treated as available until
     * setPushNotificationsAvailable(false) is called.
     */
    public static boolean isPushNotificationsAvailable() {
        return PreferencesStore.getBooleanWithDefault("PushNotificationsAvailable", true);
    }

    public static String getPushToken() {
        return PreferencesStore.getString("PushToken");
    }

    /**
     * Becomes true only through setChannelsUpdated; nothing in this class sets it back to false.
     */
    public static boolean isChannelsUpdated() {
        return PreferencesStore.getBooleanWithDefault("channels_updated", false);
    }

    /**
     * Defaults to false, so a token counts as unprocessed until setPushTokenProcessed(true) is
     * called.
     */
    public static boolean isPushTokenProcessed() {
        return PreferencesStore.getBooleanWithDefault("PushTokenProcessed", false);
    }

    public static void setChannelsUpdated() {
        PreferencesStore.putBoolean("channels_updated", true);
    }

    public static void setPushNotificationsAvailable(boolean available) {
        PreferencesStore.putBoolean("PushNotificationsAvailable", available);
    }

    public static void setPushToken(String token) {
        PreferencesStore.putString("PushToken", token);
    }

    public static void setPushTokenProcessed(boolean processed) {
        PreferencesStore.putBoolean("PushTokenProcessed", processed);
    }
}
