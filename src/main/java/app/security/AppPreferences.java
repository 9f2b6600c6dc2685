/*
 * Keeps app-level settings such as the app id, user PIN and dark mode under fixed keys in
 * PreferencesStore, through static getters and setters. Most writes and removals use the store's
 * Sync variants, while the app id writes and clearAppId use the plain ones. getAppId creates and
 * saves a random id on first read, while peekAppId only reads.
 */
package app.security;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import app.prefs.PreferencesStore;

/**
 * Простая обертка для PreferencesStore.
 */
public abstract class AppPreferences {
    /**
     * These key strings address previously saved data, so renaming one makes older stored values
     * unreachable through these methods.
     */
    private static final String KEY_USER_PIN = "UserPin";
    private static final String KEY_IS_NEED_TO_RESTART = "needToRestart";
    private static final String KEY_APP_ID = "AppId";
    private static final String KEY_SHOW_WORD = "Word";
    private static final String KEY_USE_DARK_MODE = "useDarkMode";

    private static final String KEY_USE_FINGER_PRINT = "UseFingerPrint";

    //<editor-fold desc="Clear">

    public static void clearWord() {
        PreferencesStore.removeKeySync(KEY_SHOW_WORD);
    }

    public static void clearUserPin() {
        PreferencesStore.removeKeySync(KEY_USER_PIN);
    }

    public static void clearAppId() {
        PreferencesStore.removeKey(KEY_APP_ID);
    }

    //</editor-fold>

    //<editor-fold desc="Getters">

    private static String generateAppId() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * A missing or empty id is replaced by a random UUID that is saved at once, so later calls
     * return the same value until clearAppId removes it.
     */
    public static String getAppId() {
        String appId = PreferencesStore.getString(KEY_APP_ID);
        if (TextUtils.isEmpty(appId)) {
            appId = generateAppId();
            saveAppId(appId);
        }
        return appId;
    }

    public static String getUserPin() {
        return PreferencesStore.getString(KEY_USER_PIN);
    }

    public static int getDarkMode() {
        // Dark mode is stored as a DarkMode ordinal and defaults to the SYSTEM ordinal when unset.
        return PreferencesStore.getIntWithDefault(KEY_USE_DARK_MODE, DarkMode.SYSTEM.ordinal());
    }

    public static boolean isUseFingerPrint() {
        return PreferencesStore.getBoolean(KEY_USE_FINGER_PRINT);
    }

    public static boolean isNeedToRestart() {
        return PreferencesStore.getBoolean(KEY_IS_NEED_TO_RESTART);
    }

    /**
     * Unlike getAppId, this returns whatever is stored without generating an id.
     */
    public static String peekAppId() {
        return PreferencesStore.getString(KEY_APP_ID);
    }

    public static boolean isWordEnabled() {
        // Defaults to true when nothing has been stored.
        return PreferencesStore.getBooleanWithDefault(KEY_SHOW_WORD, true);
    }

    public static void clearUseFingerPrint() {
        PreferencesStore.removeKeySync(KEY_USE_FINGER_PRINT);
    }

    //</editor-fold>

    //<editor-fold desc="Setters">

    public static void setAppId(String appId) {
        PreferencesStore.putString(KEY_APP_ID, appId);
    }

    private static void saveAppId(String appId) {
        PreferencesStore.putString(KEY_APP_ID, appId);
    }

    public static void setNeedToRestart(boolean flag) {
        PreferencesStore.putBooleanSync(KEY_IS_NEED_TO_RESTART, flag);
    }

    public static void setWordEnabled(boolean enable) {
        PreferencesStore.putBooleanSync(KEY_SHOW_WORD, enable);
    }

    public static void setUserPin(String pin) {
        // A null or empty PIN is ignored instead of stored, so an existing PIN can only be removed
        // through clearUserPin.
        if (pin != null && !pin.isEmpty()) {
            PreferencesStore.putStringSync(KEY_USER_PIN, pin);
        }
    }

    public static void setDarkMode(int mode) {
        PreferencesStore.putIntSync(KEY_USE_DARK_MODE, mode);
    }

    public static void setUseFingerPrint(boolean isUsed) {
        PreferencesStore.putBooleanSync(KEY_USE_FINGER_PRINT, isUsed);
    }

    //</editor-fold>
}
