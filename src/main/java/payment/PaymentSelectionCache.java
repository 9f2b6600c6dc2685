/*
 * Persists payment choices and per-order payment flags in PreferencesStore, under keys made by
 * joining a prefix, an order id, the program key and often a client id with no separator. Most
 * methods first refresh the shared static fields through prepareProgramKey, prepareOrderId and
 * prepareClientId, then build their key from those fields. When no program key resolves, reads
 * return a default and writes are skipped. Payment-type reads run through resolvePaymentType,
 * which falls back to other stored entries and then to the first usable method. The
 * cashless-changed and non-auto-cash flags skip preparation and use the caller's order id and
 * program key.
 */
package payment;

import appstate.PaymentManager;

import android.text.TextUtils;

import app.client.ClientInfoRepository;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.garlavex.GarlaVexManager;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

public abstract class PaymentSelectionCache {
    /**
     * Set by prepareOrderId to the active order's id, or "0" when no order is active.
     */
    private static String orderId;
    /**
     * Set by prepareProgramKey; key builders such as cardPaymentInProgressKey read it, so a
     * preparation must run before them.
     */
    private static String programKey;
    /**
     * Set by prepareClientId from the active order's client, or from getCurrentClientId when there
     * is no order.
     */
    private static String clientId;

    /**
     * Returns an empty string, not null, when no program key resolves.
     */
    public static String getOrderCardId(long orderId) {
        if (!prepareProgramKey())
            return "";

        return PreferencesStore.getString("order_pay_card_id" + orderId + programKey);
    }

    /**
     * Reads the client-level type saved by saveSelectedPaymentTypeForClient; with no active order,
     * saveSelectedPaymentType writes order id "0", which yields this same key.
     */
    public static String getStoredPaymentTypeForClient(int clientId) {
        if (!prepareProgramKey())
            return null;

        return PreferencesStore.getString("selected_payment_type0" + programKey + clientId);
    }

    /**
     * A stored empty id is returned as null, so callers see one value for nothing selected.
     */
    public static String getSelectedCardIdForClient(String clientId) {
        if (clientId == null || clientId.isEmpty() || !prepareProgramKey())
            return null;

        String cardId = PreferencesStore.getString("selected_card_id0" + programKey + clientId);
        return cardId == null || cardId.isEmpty() ? null : cardId;
    }

    /**
     * Without an active order, the card id is looked up under order "0".
     */
    public static String getCurrentSelectedCardId() {
        if (!prepareOrderId())
            return null;

        return getSelectedCardId(orderId);
    }

    /**
     * The client part is the active order's client, which may differ from the current client.
     */
    public static String getSelectedCardId(String orderId) {
        if (!prepareProgramKey() || !prepareClientId())
            return null;

        return PreferencesStore.getString("selected_card_id" + orderId + programKey + clientId);
    }

    /**
     * The programKey argument hides the field, so the key uses the caller's program key while the
     * client id still comes from prepareClientId.
     */
    public static String getSelectedCardIdFor(String orderId, String programKey) {
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(programKey) || !prepareClientId())
            return null;

        return PreferencesStore.getString("selected_card_id" + orderId + programKey + clientId);
    }

    /**
     * Falls back to "cash" only when the order id can't be prepared; otherwise resolvePaymentType
     * decides.
     */
    public static String getPaymentType(int clientId) {
        if (!prepareOrderId())
            return "cash";

        return resolvePaymentType(orderId, clientId);
    }

    /**
     * Known stored values are returned as they are; anything else falls through to availability
     * checks. For example, a stored "qr" gives "qr", while an individual client 7 found by the
     * repository with nothing stored first tries the order's entry for client 0. If that is empty
     * too, the default branch checks cashless, gPay, family cards and own cards in turn.
     */
    private static String resolvePaymentType(String orderId, int clientId) {
        if (!prepareProgramKey())
            return "cash";

        String paymentType = PreferencesStore.getString(
                "selected_payment_type" + orderId + programKey + clientId);
        ClientInfo selectedClient = ClientInfoRepository.getInstance().findClientById(clientId);
        // individual clients fall back to the type stored under client id 0
        if (TextUtils.isEmpty(paymentType)
                && selectedClient != null
                && selectedClient.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
            paymentType = PreferencesStore.getString(
                    "selected_payment_type" + orderId + programKey + "0");
        }
        PaymentManager appInfo = PaymentManager.getInstance();

        // A missing key makes paymentType null here; it is switched on as an empty String so
        // the default branch picks a method.
        switch (paymentType == null ? "" : paymentType) {
            case "gPay":
                return "gPay";
            case "card":
                return "card";
            case "cashless_n_cash":
                return "cashless_n_cash";
            case "cashless":
                return "cashless";
            case "qr":
                return "qr";
            case "cash":
                return "cash";
            default:
                // unknown stored type: pick the first available payment method
                if (PaymentRules.canPayWithCashlessFor(clientId)) {
                    return "cashless";
                }
                if (appInfo.isGpayEnabled()) {
                    return "gPay";
                }
                // Family cards are checked before the agreement rule, so when the earlier checks
                // fail, a family simple user whose owner has cards gets "card" even when a payment
                // agreement is required.
                if (hasFamilyPaymentCards(clientId)) {
                    return "card";
                }
                if (!appInfo.isPaymentAgreementRequired() && appInfo.hasAvailableCards(selectedClient)) {
                    return "card";
                }
                return "cash";
        }
    }

    /**
     * Uses the active order (or "0") and the current client, which is the same client id that
     * saveSelectedPaymentType writes under.
     */
    public static String getCurrentPaymentType() {
        return getPaymentType(getCurrentClientId());
    }

    public static String getPaymentTypeForOrder(String orderId) {
        return resolvePaymentType(orderId, getCurrentClientId());
    }

    public static boolean isBonusOrderFinished(long orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBooleanWithDefault("bonus_order_finished" + orderId + programKey, false);
    }

    public static boolean isOrderWithBonus(long orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBooleanWithDefault("order_with_bonus" + orderId + programKey, false);
    }

    /**
     * Uses cardPaymentInProgressKey, which needs the programKey field set just above.
     */
    public static boolean isCardPaymentInProgress(long orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBooleanWithDefault(cardPaymentInProgressKey(orderId), false);
    }

    /**
     * No program-key preparation: the caller's order id and key are used as given.
     */
    public static boolean isCashlessChanged(String orderId, String programKey) {
        return PreferencesStore.getBoolean("cashless_changed" + orderId + programKey);
    }

    public static boolean isNonAutoPaymentCash(String orderId, String programKey) {
        return PreferencesStore.getBoolean("non_auto_payment_cash" + orderId + programKey);
    }

    public static boolean isOrderPaidByGoogle(long orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBoolean("order_pay_by_google" + orderId + programKey);
    }

    /**
     * Checks bonus selection for the active order, or for order "0" when there is none.
     */
    public static boolean isCurrentBonusesSelected() {
        if (!prepareOrderId())
            return false;

        return isBonusesSelectedFor(orderId);
    }

    public static boolean isBonusesSelectedFor(String orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBoolean("is_selected_bonuses" + orderId + programKey);
    }

    public static void clearCachedPaymentId(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("cached_payment_id" + orderId + programKey);
    }

    public static void clearCardPaymentInProgress(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey(cardPaymentInProgressKey(orderId));
    }

    /**
     * Clears the client-level card choice that saveSelectedCardIdForClient stores.
     */
    public static void clearSelectedCardIdForClient(String clientId) {
        if (!TextUtils.isEmpty(clientId) && prepareProgramKey())
            PreferencesStore.removeKey("selected_card_id0" + programKey + clientId);
    }

    /**
     * Writes false instead of removing the key; readers see false either way.
     */
    public static void clearSelectedBonuses() {
        if (prepareProgramKey() && prepareOrderId())
            PreferencesStore.putBoolean("is_selected_bonuses" + orderId + programKey, false);
    }

    public static void setCashlessChanged(boolean value, String orderId, String programKey) {
        PreferencesStore.putBoolean("cashless_changed" + orderId + programKey, value);
    }

    /**
     * Keyed by the active order (or "0") plus the current client id added by deviceInfoKey; an
     * empty value is not stored.
     */
    public static void saveDeviceInfo(String deviceInfo) {
        if (prepareProgramKey() && prepareOrderId() && !TextUtils.isEmpty(deviceInfo))
            PreferencesStore.putString(deviceInfoKey(orderId), deviceInfo);
    }

    public static void saveGpayTransaction(String transaction) {
        if (prepareProgramKey() && prepareOrderId() && !TextUtils.isEmpty(transaction))
            PreferencesStore.putString(gpayTransactionKey(orderId), transaction);
    }

    /**
     * Per-order only; the client is not part of this key, so a call for this order from any client
     * sees the same id.
     */
    public static void saveCachedPaymentId(long orderId, String paymentId) {
        if (prepareProgramKey())
            PreferencesStore.putString("cached_payment_id" + orderId + programKey, paymentId);
    }

    public static void setBonusOptionMax(long orderId, boolean value) {
        if (prepareProgramKey())
            PreferencesStore.putBoolean("bonus_option_max" + orderId + programKey, value);
    }

    /**
     * Prefers the order's client; with no order and no current client, getCurrentClientId yields 0
     * and the key ends in "0".
     */
    private static boolean prepareClientId() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        clientId = String.valueOf(createdOrder != null ? createdOrder.getClientId() : getCurrentClientId());

        return !TextUtils.isEmpty(clientId);
    }

    public static void markBonusOrderFinished(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.putBoolean("bonus_order_finished" + orderId + programKey, true);
    }

    /**
     * No active order still counts as prepared, with order id "0".
     */
    private static boolean prepareOrderId() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        orderId = createdOrder == null
                ? "0"
                : String.valueOf(createdOrder.getOrderId());

        return !TextUtils.isEmpty(orderId);
    }

    public static void markOrderWithBonus(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.putBoolean("order_with_bonus" + orderId + programKey, true);
    }

    /**
     * Tries the selected key from GarlaVexManager first, then the stored LastProgramKey; an empty
     * result makes callers return their default or skip the write.
     */
    private static boolean prepareProgramKey() {
        programKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        if (programKey == null || programKey.isEmpty())
            programKey = PreferencesStore.getString("LastProgramKey");

        return !TextUtils.isEmpty(programKey);
    }

    /**
     * Paired with clearCardPaymentInProgress, which removes the same key.
     */
    public static void markCardPaymentInProgress(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.putBoolean(cardPaymentInProgressKey(orderId), true);
    }

    public static void clearDeviceInfo(String orderId) {
        if (!TextUtils.isEmpty(orderId) && prepareProgramKey())
            PreferencesStore.removeKey(deviceInfoKey(orderId));
    }

    public static void setNonAutoPaymentCash(String orderId, String programKey, boolean value) {
        PreferencesStore.putBoolean("non_auto_payment_cash" + orderId + programKey, value);
    }

    public static void clearGpayTransaction(String orderId) {
        if (!TextUtils.isEmpty(orderId) && prepareProgramKey())
            PreferencesStore.removeKey(gpayTransactionKey(orderId));
    }

    /**
     * Reads the programKey field, so callers run prepareProgramKey first; the client part is the
     * current client, not the order's client.
     */
    private static String gpayTransactionKey(String orderId) {
        return "gpay_tran" + orderId + programKey + getCurrentClientId();
    }

    public static void setOrderPaidByGoogle(long orderId, boolean value) {
        if (prepareProgramKey())
            PreferencesStore.putBoolean("order_pay_by_google" + orderId + programKey, value);
    }

    public static void clearSelectedCardId(String orderId) {
        if (!TextUtils.isEmpty(orderId) && prepareProgramKey() && prepareClientId())
            PreferencesStore.removeKey("selected_card_id" + PaymentSelectionCache.orderId + programKey + clientId);
    }

    public static void saveOrderPayCardId(long orderId, String cardId) {
        if (prepareProgramKey())
            PreferencesStore.putString("order_pay_card_id" + orderId + programKey, cardId);
    }

    /**
     * Without an active order, this clears the entries stored under order "0".
     */
    public static void clearCurrentPaymentData() {
        if (prepareOrderId())
            clearPaymentDataFor(orderId);
    }

    /**
     * The type key uses getCurrentClientId and the card key uses the order's client, matching how
     * saveSelectedPaymentType and saveSelectedCardId write them.
     */
    public static void clearPaymentDataFor(String orderId) {
        if (prepareProgramKey() && prepareClientId()) {
            PreferencesStore.removeKey("selected_payment_type" + orderId + programKey + getCurrentClientId());
            PreferencesStore.removeKey("selected_card_id" + orderId + programKey + clientId);
            PreferencesStore.removeKey("is_selected_bonuses" + orderId + programKey);
            PreferencesStore.removeKey(gpayTransactionKey(orderId) + getCurrentClientId());
            PreferencesStore.removeKey(gpayTransactionKey(orderId));
        }
    }

    public static void setBonusesSelected(boolean selected) {
        if (prepareProgramKey() && prepareOrderId())
            PreferencesStore.putBoolean("is_selected_bonuses" + orderId + programKey, selected);
    }

    /**
     * With no active order, the key becomes "selected_card_id0" plus program key and client id,
     * the same form of key that saveSelectedCardIdForClient writes.
     */
    public static void saveSelectedCardId(String cardId) {
        if (prepareProgramKey() && prepareOrderId() && prepareClientId())
            PreferencesStore.putString("selected_card_id" + orderId + programKey + clientId, cardId);
    }

    /**
     * Removes both client-level choices, type and card, for this client under the current program
     * key; order-level entries stay.
     */
    public static void clearClientPaymentData(int clientId) {
        clearStoredPaymentTypeForClient(clientId);
        clearSelectedCardIdForClient(String.valueOf(clientId));
    }

    public static void saveSelectedCardIdForClient(String cardId, int clientId) {
        // Stored under the client-level key that getSelectedCardIdForClient reads.
        if (prepareProgramKey())
            PreferencesStore.putString("selected_card_id0" + programKey + clientId, cardId);
    }

    public static void clearBonusOptionMax(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("bonus_option_max" + orderId + programKey);
    }

    /**
     * The client id is taken before preparation and is always the current client, never the active
     * order's client.
     */
    public static void saveSelectedPaymentType(String paymentType) {
        final int clientId = getCurrentClientId();
        if (prepareProgramKey() && prepareOrderId())
            PreferencesStore.putString(
                    "selected_payment_type" + orderId + programKey + clientId,
                    paymentType
            );
    }

    public static void clearBonusOrderFinished(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("bonus_order_finished" + orderId + programKey);
    }

    /**
     * Client-level choice read by getStoredPaymentTypeForClient; resolvePaymentType reads this key
     * only when the order id is "0".
     */
    public static void saveSelectedPaymentTypeForClient(String paymentType, int clientId) {
        if (prepareProgramKey())
            PreferencesStore.putString("selected_payment_type0" + programKey + clientId, paymentType);
    }

    public static void clearCurrentOrderWithBonus() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null)
            clearOrderWithBonus(createdOrder.getOrderId());
    }

    /**
     * Only family accounts of simple users qualify; the cards are those PaymentManager holds for
     * the payment owner's id, so a missing or empty owner id gives false.
     */
    private static boolean hasFamilyPaymentCards(final int clientId) {
        final ClientInfo client = ClientInfoRepository.getInstance().findClientById(clientId);
        if (client == null || !client.isFamilyAccountForSimpleUser()) {
            return false;
        }
        final String ownerId = client.getPaymentGateOwnerId();
        if (ownerId == null || ownerId.isEmpty()) {
            return false;
        }
        return !PaymentManager.getInstance().getCardsForFamily(ownerId).isEmpty();
    }

    public static void clearOrderWithBonus(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("order_with_bonus" + orderId + programKey);
    }

    public static void clearCashlessChanged(String orderId, String programKey) {
        PreferencesStore.removeKey("cashless_changed" + orderId + programKey);
    }

    public static void clearNonAutoPaymentCash(String orderId, String programKey) {
        PreferencesStore.removeKey("non_auto_payment_cash" + orderId + programKey);
    }

    public static void clearOrderPaidByGoogle(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("order_pay_by_google" + orderId + programKey);
    }

    public static void clearOrderPayCardId(long orderId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("order_pay_card_id" + orderId + programKey);
    }

    public static void clearStoredPaymentTypeForClient(int clientId) {
        if (prepareProgramKey())
            PreferencesStore.removeKey("selected_payment_type0" + programKey + clientId);
    }

    public static boolean isBonusOptionMax(long orderId) {
        if (!prepareProgramKey())
            return false;

        return PreferencesStore.getBooleanWithDefault("bonus_option_max" + orderId + programKey, false);
    }

    public static String getCachedPaymentId(long orderId) {
        if (!prepareProgramKey())
            return null;

        return PreferencesStore.getString("cached_payment_id" + orderId + programKey);
    }

    private static String cardPaymentInProgressKey(long orderId) {
        return "card_payment_in_progress" + orderId + programKey;
    }

    /**
     * Current client's id, else the stored client_id when positive, else 0: a stored 42 gives 42,
     * and a stored -1 gives 0.
     */
    private static int getCurrentClientId() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null)
            return currentClient.getId();

        final int storedClientId = PreferencesStore.getIntOrMinusOne("client_id");
        return storedClientId > 0 ? storedClientId : 0;
    }

    /**
     * The key uses the orderId argument; prepareOrderId here only gates the read and rewrites the
     * shared field.
     */
    public static String getDeviceInfo(String orderId) {
        if (!prepareProgramKey() || !prepareOrderId())
            return null;

        return PreferencesStore.getString(deviceInfoKey(orderId));
    }

    private static String deviceInfoKey(String orderId) {
        return "device_info" + orderId + programKey + getCurrentClientId();
    }

    /**
     * Same gating as getDeviceInfo; the transaction key adds the current client id.
     */
    public static String getGpayTransaction(String orderId) {
        if (!prepareProgramKey() || !prepareOrderId())
            return null;

        return PreferencesStore.getString(gpayTransactionKey(orderId));
    }
}
