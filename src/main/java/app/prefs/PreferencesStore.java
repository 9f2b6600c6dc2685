/*
 * Wraps the app's default SharedPreferences with typed getters that supply fixed defaults. The put
 * and remove methods either apply asynchronously or, in the *Sync variants, commit synchronously.
 * Every call fetches the preferences through prefs(), so the class holds no state of its own.
 * restoreOnVersionChange detects a missing or changed stored app version and snapshots a fixed set
 * of user, counter and referral values. It then clears everything, writes the snapshot back,
 * resets the session and drops cached data for the last program key. preserveSessionData does a
 * smaller wipe that keeps four values.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import app.history.AddressHistoryStore;
import app.startup.SessionDataLoader;
import app.storage.CacheProvider;
import app.routes.RouteRepository;

import java.util.Collections;
import java.util.Set;

public abstract class PreferencesStore {

    private static void clearAll() {
        // apply updates the in-memory preferences at once, so puts made right after clearAll land
        // in the cleared map and survive.
        prefs().edit().clear().apply();
    }

    public static boolean getBoolean(String key) {
        return prefs()
                .getBoolean(key, false);
    }

    public static boolean getBooleanWithDefault(String key, boolean default_value) {
        return prefs()
                .getBoolean(key, default_value);
    }

    public static double getDouble(String key, double default_value) {
        // Doubles are stored as floats, so precision is lost: 0.1 reads back as about
        // 0.10000000149.
        return (double) prefs()
                .getFloat(key, (float) default_value);
    }

    public static int getIntOrMinusOne(String key) {
        // -1 stands for "absent"; restoreOnVersionChange relies on this for PrivacyPolicyVersion.
        return prefs()
                .getInt(key, -1);
    }

    public static int getIntWithDefault(String key, int default_value) {
        return prefs()
                .getInt(key, default_value);
    }

    public static long getLongOrMinusOne(String key) {
        return prefs()
                .getLong(key, -1L);
    }

    public static long getLongWithDefault(String key, long default_value) {
        return prefs()
                .getLong(key, default_value);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager
                .getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    /**
     * Missing strings are read as "" and written back as "", and a missing AppVersion is written
     * back as -1, so after this call the key exists.
     */
    public static void preserveSessionData() {
        String programKey = getString("LastProgramKey");
        String selectedCity = getString("selectedCity");
        String pushToken = getString("PushToken");
        int version = getIntOrMinusOne("AppVersion");
        clearAll();
        putString("LastProgramKey", programKey);
        putString("selectedCity", selectedCity);
        putString("PushToken", pushToken);
        putInt("AppVersion", version);
    }

    public static Set getStringSet(String key) {
        return prefs().getStringSet(key, Collections.emptySet());
    }

    public static String getString(String key) {
        return prefs()
                .getString(key, "");
    }

    public static int getAppVersionCode(Context ctx) throws PackageManager.NameNotFoundException {
        String name = ctx.getPackageName();
        // Lookup of the app's own package; NameNotFoundException goes to the caller.
        return ctx
                .getPackageManager()
                .getPackageInfo(name, 0)
                .versionCode;
    }

    // After an app version change, wipes the preferences but keeps the listed values
    public static void restoreOnVersionChange() {
        if (isVersionChanged()) {
            String authToken = getString("AuthToken");
            String phone = getString("PhoneNumber");
            String name = getString("UserName");
            String programKey = getString("LastProgramKey");
            String selectedCity = getString("selectedCity");
            String pushToken = getString("PushToken");
            boolean tokenProcessed = getBoolean("PushTokenProcessed");
            String preferredCrewGroupType = getString("PreferdeCrewGroupType");
            String appId = getString("AppId");
            int ppVersion = getIntOrMinusOne("PrivacyPolicyVersion");
            String addresses = getString("AddressesHistory");
            String promo;
            // The invite promo key joins phone and program key; when either is empty, no promo is
            // read and none is restored.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(programKey)) {
                promo = "";
            } else {
                promo = getString("InvitePromoCode" + phone + programKey);
            }
            int counter = getIntWithDefault("OrdersCounter", 0);
            long counterTs = getLongWithDefault("OrdersCounterChangeTs", 0);
            int shareCounter = getIntWithDefault("ReferralShareCounter", 0);
            long shareCounterTs = getLongWithDefault("ReferralShareCounterChangeTs", 0);
            int promoApplyCounter1 = getIntWithDefault("PromoApplyCounter", 0);
            long promoApplyCounter1Ts = getLongWithDefault("PromoApplyCounterChangeTs", 0);
            // The Google Pay counter, kept under its own keys
            int promoApplyCounter2 = getIntWithDefault("GPayCounter", 0);
            long promoApplyCounter2Ts = getLongWithDefault("GPayCounterChangeTs", 0);
            double ordersTotalAmount = getDouble("OrdersTotalAmount", 0);
            long ordersTotalAmountTs = getLongWithDefault("OrdersTotalAmountChangeTs", 0);
            boolean refObtained = getBooleanWithDefault("ReferralObtained", false);
            String insRef = getString("InstallReferrer");
            boolean refProcessed = getBooleanWithDefault("ReferralProcessed", false);
            boolean frExists = getBooleanWithDefault("FirstRunExists", false);
            int runCounter = getIntWithDefault("RunCounter", 0);
            Set finishedOrders = getStringSet("finished_orders");
            // The key carries the program key as a suffix, so an empty program key reads plain
            // "unread_news_num".
            long numUnread = getLongWithDefault("unread_news_num" + programKey, 0);
            // Defaults to true, so a flag that was never set comes back as true after the wipe.
            boolean shouldShowRating = getBooleanWithDefault("NeedToShowRateAppDialog", true);
            String language = getString("SelectedLanguageCode");
            String pin = getString("UserPin");
            boolean fingerPrintEnabled = getBooleanWithDefault("UseFingerPrint", false);
            boolean fingerPrintTest = getBooleanWithDefault("Word", false);
            int darkMode = getIntWithDefault("useDarkMode", DarkMode.SYSTEM.ordinal());
            // Every value must be read before this point, because afterwards the getters would
            // only return defaults.
            clearAll();
            putString("AuthToken", authToken);
            putString("PhoneNumber", phone);
            putString("UserName", name);
            putString("LastProgramKey", programKey);
            putString("selectedCity", selectedCity);
            putString("PushToken", pushToken);
            putBoolean("PushTokenProcessed", tokenProcessed);
            putString("PreferdeCrewGroupType", preferredCrewGroupType);
            putString("AppId", appId);
            // An absent policy version (-1) stays absent instead of being stored as -1.
            if (ppVersion > -1) {
                putInt("PrivacyPolicyVersion", ppVersion);
            }
            // Address history is written back through AddressHistoryStore rather than by a direct
            // put.
            AddressHistoryStore.saveAddressHistory(addresses);
            if (!TextUtils.isEmpty(promo)) {
                putString("InvitePromoCode" + phone + programKey, promo);
            }
            if (!TextUtils.isEmpty(language)) {
                putString("SelectedLanguageCode", language);
            }
            putInt("OrdersCounter", counter);
            putLong("OrdersCounterChangeTs", counterTs);
            putInt("ReferralShareCounter", shareCounter);
            putLong("ReferralShareCounterChangeTs", shareCounterTs);
            putInt("PromoApplyCounter", promoApplyCounter1);
            putLong("PromoApplyCounterChangeTs", promoApplyCounter1Ts);
            putInt("GPayCounter", promoApplyCounter2);
            putLong("GPayCounterChangeTs", promoApplyCounter2Ts);
            putFloat("OrdersTotalAmount", (float) ordersTotalAmount);
            putLong("OrdersTotalAmountChangeTs", ordersTotalAmountTs);
            putBoolean("ReferralObtained", refObtained);
            putBoolean("ReferralProcessed", refProcessed);
            putBoolean("FirstRunExists", frExists);
            putInt("RunCounter", runCounter);
            putBoolean("NeedToShowRateAppDialog", shouldShowRating);
            // Both fingerprint flags are written only when true; false is left absent, which reads
            // the same through a false default.
            if (fingerPrintEnabled)
                putBoolean("UseFingerPrint", true);
            if (fingerPrintTest)
                putBoolean("Word", true);
            if (!TextUtils.isEmpty(insRef)) {
                putString("InstallReferrer", insRef);
            }
            // Only positive unread counts are restored, so a zero or missing count leaves the key
            // absent.
            if (numUnread > 0) {
                putLong("unread_news_num" + programKey, numUnread);
            }
            if (finishedOrders != null && !finishedOrders.isEmpty()) {
                putStringSet("finished_orders", finishedOrders);
            }
            if (!TextUtils.isEmpty(pin)) {
                putString("UserPin", pin);
            }
            putInt("useDarkMode", darkMode);
            // After the write-back the session is reset and the current version code is stored, so
            // the next isVersionChanged call returns false; if the package info cannot be read, a
            // RuntimeException is thrown.
            SessionDataLoader.getInstance().resetSession();
            Context ctx = TaxophoneApplication.instance();
            try {
                putInt("AppVersion", getAppVersionCode(ctx));
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }

            // Remote cache and cached route data for the last program key are dropped last.
            CacheProvider.getInstance().removeRemote(programKey);
            RouteRepository.getInstance().clearCachedItem(programKey);
        }
    }

    /**
     * A missing AppVersion counts as changed, so preferences without it are wiped and stamped. A
     * stored 41 against a current 42 returns true. If the package info cannot be read, the version
     * counts as unchanged and nothing is wiped.
     */
    private static boolean isVersionChanged() {
        if (!prefs().contains("AppVersion")) {
            return true;
        }
        try {
            Context ctx = TaxophoneApplication.instance();
            int currentVersion = getAppVersionCode(ctx);
            int storedVersion = getIntOrMinusOne("AppVersion");
            return storedVersion != currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void removeKey(String key) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove(key);
        editor.apply();
    }

    public static void removeKeySync(String key) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove(key);
        // commit writes to storage before returning, unlike apply in removeKey.
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putBooleanSync(String key, boolean value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putIntSync(String key, int value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putStringSet(String key, Set s) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putStringSet(key, s);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putStringSync(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, value);
        editor.commit();
    }
}
