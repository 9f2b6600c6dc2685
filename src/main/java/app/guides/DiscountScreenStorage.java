/*
 * Keeps per-user discount screen data in preferences, plus one global flag for whether the guides
 * were shown. Per-user keys are a fixed prefix followed by the currently selected key. hasUserKey
 * refreshes the shared userKey field and must run before getFileNameKey or getShowTimeKey, which
 * read that field. Each per-user public method calls it first and, when no key is selected, does
 * nothing or returns 0.
 */
package app.guides;

import android.text.TextUtils;

import app.prefs.PreferencesStore;
import app.garlavex.GarlaVexManager;

public abstract class DiscountScreenStorage {

    /**
     * Set only by hasUserKey; the key builders read whatever value it last stored.
     */
    private static String userKey;

    public static boolean areGuidesShown() {
        return PreferencesStore.getBoolean("GuidesWereShown");
    }

    private static boolean hasUserKey() {
        userKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        return !TextUtils.isEmpty(userKey);
    }

    private static String getFileNameKey() {
        return "DiscountScreenFileName" + userKey;
    }

    public static long getShowTime() {
        long rv = 0;
        if (hasUserKey()) {
            // With key "k1" this reads "DiscountScreenShowTimek1", and an entry that was never
            // written gives 0.
            rv = PreferencesStore.getLongWithDefault(getShowTimeKey(), 0);
        }
        return rv;
    }

    private static String getShowTimeKey() {
        return "DiscountScreenShowTime" + userKey;
    }

    public static void setFileName(String name) {
        if (hasUserKey()) {
            PreferencesStore.putString(getFileNameKey(), name);
        }
    }

    public static void setShowTime(long time) {
        if (hasUserKey()) {
            PreferencesStore.putLong(getShowTimeKey(), time);
        }
    }

    public static void markGuidesShown() {
        PreferencesStore.putBoolean("GuidesWereShown", true);
    }
}
