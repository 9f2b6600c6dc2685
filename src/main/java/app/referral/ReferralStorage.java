/*
 * Persists referral and promo-code state in PreferencesStore through static methods. Many keys are
 * scoped to the current client and the selected service. hasStorageKeys loads both ids into static
 * fields, the key builders append them, and so each scoped accessor calls hasStorageKeys first.
 * When either id is empty, reads return "", 0 or false and writes are skipped. The remaining keys
 * are global, and promo codes are kept as a string set of JSON-serialized PromoCode objects.
 */
package app.referral;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import app.prefs.PreferencesStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Фасад хранения состояния реферальной системы.
 */
public abstract class ReferralStorage {

    /**
     * Written only by hasStorageKeys and read by the key builders, so these two values reflect the
     * most recent hasStorageKeys call.
     */
    private static String clientId;
    private static String vtmId;

    // ---- Состояние просмотра ----

    public static boolean isRefWasShown() {
        // The && short-circuit ensures keyRefWasShown() runs only after hasStorageKeys has filled
        // in the ids.
        return hasStorageKeys()
                && PreferencesStore.getBooleanWithDefault(keyRefWasShown(), false);
    }

    public static void setRefWasShown(boolean wasShown) {
        if (hasStorageKeys()) {
            PreferencesStore.putBoolean(keyRefWasShown(), wasShown);
        }
    }

    public static String getCheckedOrderRef() {
        return hasStorageKeys() ? PreferencesStore.getString(keyRefWasCheckedForOrder()) : "";
    }

    public static void setRefWasCheckedForOrder(String ref) {
        if (hasStorageKeys()) {
            PreferencesStore.putString(keyRefWasCheckedForOrder(), ref);
        }
    }

    // ---- Даты ----

    public static long getLastShownDate() {
        return hasStorageKeys()
                ? PreferencesStore.getLongWithDefault(keyLastShownDate(), 0L)
                : 0;
    }

    public static void setLastShownDate(long millis) {
        if (hasStorageKeys()) {
            PreferencesStore.putLong(keyLastShownDate(), millis);
        }
    }

    public static long getLastSharedDate() {
        return hasStorageKeys()
                ? PreferencesStore.getLongWithDefault(keyLastSharedDate(), 0L)
                : 0;
    }

    public static void setLastSharedDate(long millis) {
        if (hasStorageKeys()) {
            PreferencesStore.putLong(keyLastSharedDate(), millis);
        }
    }

    // ---- Счётчики ----

    public static int getOrdersCounter() {
        return hasStorageKeys()
                ? PreferencesStore.getIntWithDefault(keyOrdersCounter(), 0)
                : 0;
    }

    public static void setOrdersCounter(int count) {
        if (hasStorageKeys()) {
            PreferencesStore.putInt(keyOrdersCounter(), count);
        }
    }

    /**
     * Reads and writes under the same client and service key, so the count is kept separately for
     * each pair. The read and the write are not done as one atomic step.
     */
    public static void incrementOrdersCounter() {
        if (hasStorageKeys()) {
            int current = getOrdersCounter();
            setOrdersCounter(current + 1);
        }
    }

    // ---- Коды ----

    public static String getSharedRefCodeSuffix() {
        String prefix = AuthProvider.getInstance().getRefCodePrefix();
        String full = PreferencesStore.getString(KEY_REF_CODE_FOR_SHARING);
        // Returns the stored code with every occurrence of the prefix removed, but only when it
        // starts with that prefix. Example: with prefix AB, AB123 gives 123, while XY123 gives
        // null.
        return full.indexOf(prefix) == 0 ? full.replace(prefix, "") : null;
    }

    public static String getInvitePromoCode() {
        return hasStorageKeys() ? PreferencesStore.getString(keyInvitePromocode()) : "";
    }

    public static void setInvitePromoCode(String code) {
        if (hasStorageKeys()) {
            PreferencesStore.putString(keyInvitePromocode(), code);
        }
    }

    public static void clearInvitePromoCode() {
        if (hasStorageKeys()) {
            PreferencesStore.removeKey(keyInvitePromocode());
        }
    }

    public static String getPromoCode() {
        return PreferencesStore.getString(KEY_PROMO_CODE);
    }

    public static void setPromoCode(String code) {
        PreferencesStore.putString(KEY_PROMO_CODE, code);
    }

    // ---- Типы ссылок ----

    public static String getLinkType() {
        return hasStorageKeys() ? PreferencesStore.getString(keyLinkType()) : "";
    }

    public static void setLinkType(String type) {
        if (hasStorageKeys()) {
            PreferencesStore.putString(keyLinkType(), type);
        }
    }

    public static void clearLinkType() {
        setLinkType("");
    }

    // ---- Управление состоянием ----

    public static void setRefAppOpenedFromLink(boolean wasOpened) {
        // Clearing the flag also wipes the code and service stored from the intent, so
        // hasOpenedRefLink stays false until both are set again.
        if (!wasOpened) {
            clearRefLinkFromIntent();
        }
        PreferencesStore.putBoolean(KEY_REF_APP_OPENED_FROM_LINK, wasOpened);
    }

    public static boolean hasOpenedRefLink() {
        // Requires both the opened-from-link flag and a non-empty stored code.
        return PreferencesStore.getBoolean(KEY_REF_APP_OPENED_FROM_LINK)
                && !TextUtils.isEmpty(getRefLinkCodeFromIntent());
    }

    public static void setRefLastShownByPush(boolean wasShown) {
        PreferencesStore.putBoolean(KEY_REF_LAST_SHOWN_BY_PUSH, wasShown);
    }

    public static boolean isLastShownByPush() {
        return PreferencesStore.getBooleanWithDefault(KEY_REF_LAST_SHOWN_BY_PUSH, false);
    }

    public static void resetRateAppDialog() {
        PreferencesStore.putBoolean(KEY_NEED_TO_SHOW_RATE_APP_DIALOG, false);
    }

    public static boolean shouldShowRateAppDialog() {
        // Defaults to true until resetRateAppDialog stores false.
        return PreferencesStore.getBooleanWithDefault(KEY_NEED_TO_SHOW_RATE_APP_DIALOG, true);
    }

    // ---- Состояние из intent ----

    public static String getRefLinkCodeFromIntent() {
        return PreferencesStore.getString(KEY_REF_LINK_CODE_FROM_INTENT);
    }

    public static void setRefLinkCodeFromIntent(String code) {
        PreferencesStore.putString(KEY_REF_LINK_CODE_FROM_INTENT, code);
    }

    public static String getRefLinkVtmFromIntent() {
        return PreferencesStore.getString(KEY_REF_LINK_VTM_FROM_INTENT);
    }

    public static void setRefLinkVtmFromIntent(String vtmId) {
        PreferencesStore.putString(KEY_REF_LINK_VTM_FROM_INTENT, vtmId);
    }

    public static void clearRefLinkFromIntent() {
        setRefLinkCodeFromIntent("");
        setRefLinkVtmFromIntent("");
    }

    // ---- Промокоды ----

    public static Set<String> getPromoCodes() {
        // Never returns null; a missing key gives a new empty set.
        Set<String> promoCodes = PreferencesStore.getStringSet(KEY_PROMO_CODES);
        return promoCodes != null ? promoCodes : new HashSet<>();
    }

    /** Добавляет промокод к коллекции. */
    public static void addPromoCode(String item) {
        if (item != null && !item.isEmpty()) {
            // Goes through getPromoCodeSet, so existing entries are re-indexed and unparsable ones
            // are dropped before the new item is added and the whole set is saved.
            Set<String> codes = getPromoCodeSet();
            codes.add(item);
            PreferencesStore.putStringSet(KEY_PROMO_CODES, codes);
        }
    }

    /** Удаляет промокод из коллекции по строковой сериализации. */
    public static void removePromoCode(String item) {
        if (item != null && !item.isEmpty()) {
            // The key is removed before the reduced set is written back, so an empty result is
            // stored as an empty set rather than leaving the old one.
            Set<String> codes = getPromoCodes();
            codes.remove(item);
            clearPromoCodes();
            PreferencesStore.putStringSet(KEY_PROMO_CODES, codes);
        }
    }

    /**
     * Возвращает Set<String> JSON-сериализованных PromoCode.
     * Каждый PromoCode имеет корректный sequential index в списке.
     */
    public static Set<String> getPromoCodeSet() {
        // Rebuilds each entry with a fresh index taken in the stored set's iteration order. Empty
        // or unparsable entries are skipped without using an index. Example: with three stored
        // strings of which one fails to parse, the other two get indices 0 and 1.
        Set<String> promoCodes = getPromoCodes();
        List<String> orderedPromoCodes = new ArrayList<>(promoCodes.size());

        if (!promoCodes.isEmpty()) {
            Gson gson = new Gson();
            int i = 0;
            for (String str : promoCodes) {
                if (str != null && !str.isEmpty()) {
                    PromoCode promoCode = PromoCode.fromGson(str, gson);
                    if (promoCode != null) {
                        promoCode.setIndex(i);
                        orderedPromoCodes.add(promoCode.toGson(gson));
                        i++;
                    }
                }
            }
            // Collecting into a HashSet drops any ordering; the index is carried only inside each
            // JSON string.
            promoCodes = new HashSet<>(orderedPromoCodes);
        } else {
            promoCodes = new HashSet<>();
        }

        return promoCodes;
    }

    /** Удаляет все сохранённые промокоды. */
    public static void clearPromoCodes() {
        PreferencesStore.removeKey(KEY_PROMO_CODES);
    }

    /**
     * Сохраняет список PromoCode.
     * Если список пуст или null — удаляет ключ из PreferencesStore.
     */
    public static void savePromoCodes(List<PromoCode> promoCodes) {
        // Equal JSON strings collapse into one set entry, so duplicate codes are stored once.
        Set<String> promoCodesStrings = new HashSet<>();
        Gson gson = new Gson();

        if (promoCodes != null) {
            for (PromoCode promocode : promoCodes) {
                promoCodesStrings.add(gson.toJson(promocode));
            }

            if (!promoCodesStrings.isEmpty()) {
                PreferencesStore.putStringSet(KEY_PROMO_CODES, promoCodesStrings);
                return;
            }
        }

        // Reached for a null list and for an empty one, removing the key instead of storing an
        // empty set.
        clearPromoCodes();
    }

    /** Сохраняет код для шаринга с учётом Ref Code Prefix. */
    public static void saveRefCodeForSharing(String refCode) {
        // The prefix comes from the configured code format. Without it nothing is written and any
        // earlier value stays in place.
        String refCodePrefix = ReferralConfig.getCodeFormat();
        if (!TextUtils.isEmpty(refCodePrefix)) {
            PreferencesStore.putString(KEY_REF_CODE_FOR_SHARING, refCodePrefix + refCode);
        }
    }

    /** Проверяет наличие сохранённого кода для шаринга. */
    public static boolean hasRefCodeForSharing() {
        return !TextUtils.isEmpty(getSharedRefCodeSuffix());
    }

    /** Проверяет наличие сохранённого invite-промокода. */
    public static boolean hasInvitePromoCode() {
        return !TextUtils.isEmpty(getInvitePromoCode());
    }

    /** Проверяет наличие промокода. */
    public static boolean hasPromoCode() {
        return !TextUtils.isEmpty(getPromoCode());
    }

    // ---- Ключи Preferences ----

    private static final String KEY_REF_CODE_FOR_SHARING = "RefCodeForSharing";
    private static final String KEY_PROMO_CODES = "PromoCodes";
    private static final String KEY_PROMO_CODE = "PromoCode";

    // ---- Ключи клиента и службы ----

    // Запоминает идентификаторы клиента и службы; true, если оба не пусты
    private static boolean hasStorageKeys() {
        // Runs as a side effect on every scoped call and updates the shared ids that the key
        // builders use, so those keys follow the currently signed-in client and the selected
        // service.
        clientId = AuthProvider.getInstance().getClientId();
        vtmId = GarlaVexManager.getInstance().getSelectedVtmKey();
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(vtmId);
    }

    private static String keyRefWasShown() {
        return "RefWasShown" + clientId + vtmId;
    }

    private static String keyRefWasCheckedForOrder() {
        return "RefWasCheckedForOrder" + clientId + vtmId;
    }

    private static String keyLastShownDate() {
        return "RefLastShownDate" + clientId + vtmId;
    }

    private static String keyLastSharedDate() {
        return "RefLastSharedDate" + clientId + vtmId;
    }

    private static String keyOrdersCounter() {
        return "RefOrdersCounter" + clientId + vtmId;
    }

    private static String keyLinkType() {
        return "LinkType" + clientId + vtmId;
    }

    private static String keyInvitePromocode() {
        return "InvitePromoCode" + clientId + vtmId;
    }

    private static final String KEY_REF_APP_OPENED_FROM_LINK = "RefAppWasOpenedFromLink";
    private static final String KEY_REF_LAST_SHOWN_BY_PUSH = "RefLastShownByPush";
    private static final String KEY_NEED_TO_SHOW_RATE_APP_DIALOG = "NeedToShowRateAppDialog";

    private static final String KEY_REF_LINK_CODE_FROM_INTENT = "RefLinkCodeFromIntent";
    private static final String KEY_REF_LINK_VTM_FROM_INTENT = "RefLinkVtmFromIntent";
}
