/*
 * Keeps per-order client state in PreferencesStore under keys built by plain concatenation: id
 * sets (finished, completion to show, untracked, archived, notified, marked, tokens, saved cards)
 * are read, copied into a HashSet, changed and written back whole, while per-order flags and texts
 * live under prefix + order id + a call sign or program key. Most methods that append the program
 * key first call refreshLastProgramKey, which fills the shared static lastProgramKey and turns the
 * call into a no-op or false when none resolves. A writer and reader of one flag meet only if they
 * build the key with the same prefix and argument order.
 */
package app.order2;

import android.text.TextUtils;

import app.prefs.PreferencesStore;
import app.garlavex.GarlaVexManager;

import java.util.HashSet;
import java.util.Set;

public abstract class OrderStateStorage {
    /**
     * Shared by every program-key method and overwritten on each refresh, even with null or empty
     * when no key resolves; clearOrderTip reads it without refreshing.
     */
    private static String lastProgramKey;

    public static void addFinishedOrderId(long orderId) {
        // Ids of 0 or below are ignored here, unlike the completion and untracked sets, which
        // accept any id.
        if (orderId > 0) {
            // Works on a copy so the set returned by the store is not changed in place before the
            // new set is written.
            Set<String> set = new HashSet<>(getFinishedOrderIds());
            set.add(String.valueOf(orderId));
            PreferencesStore.putStringSet("finished_orders", set);
        }
    }

    public static void addNeedToShowCompletionOrderId(long orderId) {
        // The whole set is written back even when the id was already present.
        Set<String> set = new HashSet<>(getNeedToShowCompletionOrderIds());
        set.add(String.valueOf(orderId));

        PreferencesStore.putStringSet("need_to_show_completion_order_ids", set);
    }

    public static void addUntrackedOrderId(long orderId) {
        Set<String> set = new HashSet<>(getUntrackedOrderIds());
        set.add(String.valueOf(orderId));

        PreferencesStore.putStringSet("untracked_order_ids", set);
    }

    public static void clearFeedbackPhotos(String callsign, String orderId) {
        // Key is prefix + callsign + orderId, the same order saveFeedbackPhotos and
        // getFeedbackPhotos use; swapping the two arguments addresses a different entry.
        PreferencesStore.removeKey("feedback_photos" + callsign + orderId);
    }

    public static void clearFinishedOrders() {
        PreferencesStore.removeKey("finished_orders");
    }

    /**
     * Drops the order id sets kept across orders (finished, completion still to show, untracked,
     * archived, notified, marked, tokens);
     * the per-order flags are keyed by order and cleared order by order.
     */
    public static void clearAll() {
        clearFinishedOrders();
        PreferencesStore.removeKey("need_to_show_completion_order_ids");
        PreferencesStore.removeKey("untracked_order_ids");
        PreferencesStore.removeKey("archived_order_ids");
        PreferencesStore.removeKey("notified_order_ids");
        PreferencesStore.removeKey("marked_order_ids");
        PreferencesStore.removeKey("order_tokens");
    }

    public static void clearHoldSuccessMsgShown(String callSign, String orderId) {
        // Call sign comes before the order id here, as in setHoldSuccessMsgShown and
        // isHoldSuccessMsgShown, while most other per-order keys put the order id first.
        PreferencesStore.removeKey("hold_success_msg_shown" + callSign + orderId);
    }

    public static void clearIAmComingStatus(String orderId) {
        // Returns silently when the id is empty or no program key resolves, so in that case the
        // stored flag stays in place.
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.removeKey("i_am_coming_status" + orderId + lastProgramKey);
    }

    public static void clearIAmComingStatus(String callSign, String orderId) {
        // Proceeds only when both strings are non-empty and a program key resolves, yet the
        // removed key is scoped by the call sign, not the program key, matching the two-argument
        // setIAmComingStatus.
        if (TextUtils.isEmpty(callSign) || TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.removeKey("i_am_coming_status" + callSign + orderId);
    }

    public static void clearOrderAccelerationDialogShown(String orderId, String callsign) {
        PreferencesStore.removeKey("order_acceleration_dialog_shown" + orderId + callsign);
    }

    public static void clearOrderAccelerationStartTime(String orderId, String callSign) {
        PreferencesStore.removeKey("order_acceleration_start_time" + orderId + callSign);
    }

    public static void clearOrderCreatedFromDialog(String orderId) {
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.removeKey("order_created_from_dialog" + orderId + lastProgramKey);
    }

    public static void clearOrderCreateTime(String orderId, String callSign) {
        PreferencesStore.removeKey("order_create_time" + orderId + callSign);
    }

    public static void clearOrderInQueueHidden(String orderId, String callSign) {
        PreferencesStore.removeKey("order_in_queue_hidden" + orderId + callSign);
    }

    public static void clearOrderTip(String orderId) {
        // Does not refresh the program key itself; it uses lastProgramKey as left by an earlier
        // refreshing call such as saveOrderTip.
        PreferencesStore.removeKey("order_tip" + orderId + lastProgramKey);
    }

    public static void clearPartOfCombined(String orderId, String callsign) {
        PreferencesStore.removeKey("is_part_of_combined" + orderId + callsign);
    }

    public static void clearPenaltyMsgShown(String orderId, String callsign) {
        PreferencesStore.removeKey("penalty_msg_shown" + orderId + callsign);
    }

    public static void clearSuggestedCrewRejected(String orderId, String callsign) {
        PreferencesStore.removeKey("suggested_crew_rejected" + orderId + callsign);
    }

    public static String getFeedbackPhotos(String callsign, String orderId) {
        return PreferencesStore.getString("feedback_photos" + callsign + orderId);
    }

    public static Set<String> getFinishedOrderIds() {
        return PreferencesStore.getStringSet("finished_orders");
    }

    public static long getOrderAccelerationStartTime(String orderId, String callSign) {
        // -1 is the fallback handed to the store; saveOrderAccelerationStartTime writes under the
        // same orderId + callSign key.
        return PreferencesStore.getLongWithDefault("order_acceleration_start_time" + orderId + callSign, -1L);
    }

    public static String getOrderCreateTime(String orderId, String callSign) {
        return PreferencesStore.getString("order_create_time" + orderId + callSign);
    }

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return PreferencesStore.getStringSet("need_to_show_completion_order_ids");
    }

    public static double getOrderTip(String orderId, String programKey) {
        // Uses whatever programKey the caller passes, whereas saveOrderTip appends the refreshed
        // lastProgramKey, so the same key must be passed to read a saved tip back.
        return PreferencesStore.getDouble("order_tip" + orderId + programKey, 0.0);
    }

    public static boolean isHoldSuccessMsgShown(String callSign, String orderId) {
        return PreferencesStore.getBooleanWithDefault("hold_success_msg_shown" + callSign + orderId, false);
    }

    public static boolean isIAmComingStatusSet(String orderId) {
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return false;
        }

        return PreferencesStore.getBooleanWithDefault("i_am_coming_status" + orderId + lastProgramKey, false);
    }

    public static boolean isOrderAccelerationDialogShown(String orderId, String callsign) {
        return PreferencesStore.getBooleanWithDefault("order_acceleration_dialog_shown" + orderId + callsign, false);
    }

    public static boolean isOrderCreatedFromDialog(String orderId) {
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return false;
        }

        // The stored value is the order id itself, as written by saveOrderCreatedFromDialog.
        String orderIdFromCache = PreferencesStore.getString("order_created_from_dialog" + orderId + lastProgramKey);

        // True only when that stored id equals orderId ignoring case, e.g. stored "a1" and asked
        // "A1" match; an empty stored value gives false.
        return !TextUtils.isEmpty(orderIdFromCache) && orderIdFromCache.equalsIgnoreCase(orderId);
    }

    public static boolean isOrderInQueueHidden(String orderId, String callSign) {
        return PreferencesStore.getBooleanWithDefault("order_in_queue_hidden" + orderId + callSign, false);
    }

    public static boolean isPartOfCombined(String orderId, String callSign) {
        // Reads through getBoolean without an explicit default, unlike the other flag readers in
        // this class.
        return PreferencesStore.getBoolean("is_part_of_combined" + orderId + callSign);
    }

    public static boolean isPenaltyMsgShown(String orderId, String callSign) {
        return PreferencesStore.getBooleanWithDefault("penalty_msg_shown" + orderId + callSign, false);
    }

    public static boolean isSuggestedCrewRejected(String orderId, String callsign) {
        return PreferencesStore.getBooleanWithDefault("suggested_crew_rejected" + orderId + callsign, false);
    }

    public static void removeNeedToShowCompletionOrderId(long orderId) {
        // Copies, removes and writes back even when the id was absent, unlike removeFromSet, which
        // writes only on change.
        Set<String> set = new HashSet<>(getNeedToShowCompletionOrderIds());
        set.remove(String.valueOf(orderId));

        PreferencesStore.putStringSet("need_to_show_completion_order_ids", set);
    }

    public static void removeUntrackedOrderId(long orderId) {
        Set<String> set = new HashSet<>(getUntrackedOrderIds());
        set.remove(String.valueOf(orderId));

        PreferencesStore.putStringSet("untracked_order_ids", set);
    }

    public static void saveFeedbackPhotos(String photos, String callsign, String orderId) {
        PreferencesStore.putString("feedback_photos" + callsign + orderId, photos);
    }

    public static void saveOrderAccelerationStartTime(String orderId, String callSign, long startTime) {
        PreferencesStore.putLong("order_acceleration_start_time" + orderId + callSign, startTime);
    }

    public static void saveOrderCreatedFromDialog(String orderId) {
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.putString("order_created_from_dialog" + orderId + lastProgramKey, orderId);
    }

    public static void saveOrderCreateTime(String orderId, String callSign, String timeWithTimeZone) {
        PreferencesStore.putString("order_create_time" + orderId + callSign, timeWithTimeZone);
    }

    public static void saveOrderTip(String orderId, double val) {
        if (!refreshLastProgramKey()) {
            return;
        }

        // Narrowed to float before storing, so the saved tip carries float precision only.
        PreferencesStore.putFloat("order_tip" + orderId + lastProgramKey, (float) val);
    }

    public static void setHoldSuccessMsgShown(String callSign, String orderId) {
        PreferencesStore.putBoolean("hold_success_msg_shown" + callSign + orderId, true);
    }

    public static void setIAmComingStatus(String orderId) {
        if (TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.putBoolean("i_am_coming_status" + orderId + lastProgramKey, true);
    }

    public static void setIAmComingStatus(String callSign, String orderId) {
        if (TextUtils.isEmpty(callSign) || TextUtils.isEmpty(orderId) || !refreshLastProgramKey()) {
            return;
        }

        PreferencesStore.putBoolean("i_am_coming_status" + callSign + orderId, true);
    }

    public static void setOrderAccelerationDialogShown(String orderId, String callsign, boolean isShown) {
        // Writes the given value as is, so passing false stores false rather than removing the key
        // as setFlag does.
        PreferencesStore.putBoolean("order_acceleration_dialog_shown" + orderId + callsign, isShown);
    }

    public static void setOrderInQueueHidden(String orderId, String callSign) {
        PreferencesStore.putBoolean("order_in_queue_hidden" + orderId + callSign, true);
    }

    public static void setPartOfCombined(String orderId, String callsign, boolean partOfCombined) {
        PreferencesStore.putBoolean("is_part_of_combined" + orderId + callsign, partOfCombined);
    }

    public static void setPenaltyMsgShown(String orderId, String callSign) {
        PreferencesStore.putBoolean("penalty_msg_shown" + orderId + callSign, true);
    }

    public static void setSuggestedCrewRejected(String orderId, String callsign) {
        PreferencesStore.putBoolean("suggested_crew_rejected" + orderId + callsign, true);
    }

    public static Set<String> getUntrackedOrderIds() {
        return PreferencesStore.getStringSet("untracked_order_ids");
    }

    private static boolean refreshLastProgramKey() {
        // Prefers the VTM key selected in GarlaVexManager and falls back to the stored
        // LastProgramKey when that is null or empty, then reports whether the final value is
        // non-empty; e.g. selected key null and stored "k2" gives lastProgramKey "k2" and true.
        lastProgramKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (lastProgramKey == null || lastProgramKey.isEmpty()) {
            lastProgramKey = PreferencesStore.getString("LastProgramKey");
        }

        return !TextUtils.isEmpty(lastProgramKey);
    }
    // ---- Per-order "already shown / asked" flags, keyed by prefix + order id + scope (the VTM key
    // or the value the caller scopes the flag with). Each mark* writes true; the is* readers of the
    // same flag read it back (false when never marked).

    private static String flagKey(String prefix, String orderId, String scope) {
        // A null scope adds nothing and no separator is inserted, so flagKey("tips_shown", "42",
        // null) gives "tips_shown42" and scope "k1" gives "tips_shown42k1".
        return prefix + orderId + (scope != null ? scope : "");
    }

    private static void setFlag(String prefix, String orderId, String scope, boolean value) {
        // An empty or null order id writes nothing, so such calls never create a key.
        if (TextUtils.isEmpty(orderId)) return;
        // false removes the key instead of storing false, so clearing a flag leaves no entry
        // behind.
        if (value) {
            PreferencesStore.putBoolean(flagKey(prefix, orderId, scope), true);
        } else {
            PreferencesStore.removeKey(flagKey(prefix, orderId, scope));
        }
    }

    private static boolean getFlag(String prefix, String orderId, String scope) {
        // Short-circuits to false for an empty id before touching the store.
        return !TextUtils.isEmpty(orderId) && PreferencesStore.getBoolean(flagKey(prefix, orderId, scope));
    }

    public static void markArrivalSeen(String orderId, String scope) {
        setFlag("arrival_seen", orderId, scope, true);
    }

    public static boolean isArrivalSeen(String orderId, String scope) {
        return getFlag("arrival_seen", orderId, scope);
    }

    public static void markCallSeen(String orderId, String scope) {
        setFlag("call_seen", orderId, scope, true);
    }

    public static void markCancelSeen(String orderId, String scope) {
        setFlag("cancel_seen", orderId, scope, true);
    }

    public static void markDriverSeen(String orderId, String scope) {
        setFlag("driver_seen", orderId, scope, true);
    }

    public static void markPaymentSeen(String orderId, String scope) {
        setFlag("payment_seen", orderId, scope, true);
    }

    public static void markOrderViewed(String orderId, String scope) {
        setFlag("order_viewed", orderId, scope, true);
    }

    public static void markOrderRated(String orderId, String scope) {
        setFlag("order_rated", orderId, scope, true);
    }

    public static void markRatingAsked(String orderId, String scope) {
        setFlag("rating_asked", orderId, scope, true);
    }

    /** The rating request was shown for the order (marked by markRatingAsked). */
    public static boolean isRatingAsked(String orderId, String scope) {
        return getFlag("rating_asked", orderId, scope);
    }

    public static void markFeedbackAsked(String orderId, String scope) {
        setFlag("feedback_asked", orderId, scope, true);
    }

    public static void markFeedbackShown(String orderId, String scope) {
        setFlag("feedback_shown", orderId, scope, true);
    }

    /** The feedback screen was shown for the order (marked by markFeedbackShown). */
    public static boolean isFeedbackShown(String orderId, String scope) {
        return getFlag("feedback_shown", orderId, scope);
    }

    public static void markReceiptAsked(String orderId, String scope) {
        setFlag("receipt_asked", orderId, scope, true);
    }

    public static void markTipsAsked(String orderId, String scope) {
        setFlag("tips_asked", orderId, scope, true);
    }

    public static void markTipsShown(String orderId, String scope) {
        setFlag("tips_shown", orderId, scope, true);
    }

    public static boolean isTipsShown(String orderId, String scope) {
        return getFlag("tips_shown", orderId, scope);
    }

    public static boolean isCrewSuggestionSaved(String orderId, String scope) {
        return getFlag("crew_suggestion_saved", orderId, scope);
    }

    public static void setMessageFlag(String orderId, String scope, boolean hasMessage) {
        // Passing false removes the has_message key for the order rather than storing false.
        setFlag("has_message", orderId, scope, hasMessage);
    }

    public static boolean hasMessageFlag(String orderId, String scope) {
        return getFlag("has_message", orderId, scope);
    }

    public static void setHasUnreadMessage(String orderId, String scope, boolean hasUnread) {
        setFlag("has_unread_message", orderId, scope, hasUnread);
    }

    // ---- Per-order texts.

    public static void saveOrderComment(String comment, String orderId) {
        // These text keys carry no scope, only prefix + order id, so the same order id under
        // another call sign or program key shares them; an empty id is ignored.
        if (!TextUtils.isEmpty(orderId)) PreferencesStore.putString("order_comment" + orderId, comment);
    }

    public static void saveOrderText(String text, String orderId) {
        if (!TextUtils.isEmpty(orderId)) PreferencesStore.putString("order_text" + orderId, text);
    }

    public static void saveOrderReason(String reason, String orderId, String scope) {
        // Unlike comment and text, the reason goes through flagKey, so getOrderReason must get the
        // same scope; removeOrderData does not drop it.
        if (!TextUtils.isEmpty(orderId)) PreferencesStore.putString(flagKey("order_reason", orderId, scope), reason);
    }

    /** The saved cancel reason, or "" when none was saved. */
    public static String getOrderReason(String orderId, String scope) {
        return PreferencesStore.getString(flagKey("order_reason", orderId, scope));
    }

    /** Drops the texts kept for the order and its mark. */
    public static void removeOrderData(String orderId) {
        if (TextUtils.isEmpty(orderId)) return;
        PreferencesStore.removeKey("order_comment" + orderId);
        PreferencesStore.removeKey("order_text" + orderId);
        removeOrderMark(orderId);
    }

    // ---- Id sets.

    private static void addToSet(String key, String value) {
        // Copied before editing so the set returned by the store is not changed in place; a
        // duplicate add still rewrites the set.
        Set<String> set = new HashSet<>(PreferencesStore.getStringSet(key));
        set.add(value);
        PreferencesStore.putStringSet(key, set);
    }

    private static void removeFromSet(String key, String value) {
        Set<String> set = new HashSet<>(PreferencesStore.getStringSet(key));
        // Writes back only when the value was present, so removing an absent id costs no store
        // write.
        if (set.remove(value)) {
            PreferencesStore.putStringSet(key, set);
        }
    }

    private static boolean setContains(String key, String value) {
        // A null value is reported absent without reading the store.
        return value != null && PreferencesStore.getStringSet(key).contains(value);
    }

    /** Drops the id from the finished orders set. */
    public static void removeOrderId(long orderId) {
        // No positivity check here, so any id is passed on, including ones addFinishedOrderId
        // would have refused to add.
        removeFromSet("finished_orders", String.valueOf(orderId));
    }

    public static void addArchivedOrderId(long orderId) {
        // Ids of 0 or below are skipped, as in addFinishedOrderId.
        if (orderId > 0) addToSet("archived_order_ids", String.valueOf(orderId));
    }

    public static void addNotifiedOrderId(long orderId) {
        if (orderId > 0) addToSet("notified_order_ids", String.valueOf(orderId));
    }

    public static Set<String> getNotifiedOrderIds() {
        return PreferencesStore.getStringSet("notified_order_ids");
    }

    public static void saveOrderMark(String orderId) {
        // Marks are kept as the raw orderId string, not a long converted with String.valueOf as in
        // the archived and notified sets.
        if (!TextUtils.isEmpty(orderId)) addToSet("marked_order_ids", orderId);
    }

    public static boolean hasOrderMark(String orderId) {
        return setContains("marked_order_ids", orderId);
    }

    public static void removeOrderMark(String orderId) {
        // Null is skipped before reaching the store.
        if (orderId != null) removeFromSet("marked_order_ids", orderId);
    }

    public static void saveOrderToken(String orderId) {
        // The set receives the order id itself; clearAll drops it along with the other order sets.
        if (!TextUtils.isEmpty(orderId)) addToSet("order_tokens", orderId);
    }

    public static void saveCardId(String cardId) {
        // saved_card_ids is not among the keys clearAll removes, so saved card ids outlive it.
        if (!TextUtils.isEmpty(cardId)) addToSet("saved_card_ids", cardId);
    }

    public static boolean isCardSaved(String cardId) {
        return setContains("saved_card_ids", cardId);
    }
}
