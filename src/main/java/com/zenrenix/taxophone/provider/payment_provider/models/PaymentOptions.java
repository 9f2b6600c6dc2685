/*
 * Holds a client's payment choice for a taxi order: how the fare splits between cash, a cashless
 * account, a bank card and bonuses, plus auto-payment status, Google Pay data and per-crew-type
 * auction settings. The selected payment type is not a field; it is read from and written to
 * PaymentSelectionCache. Several getters (getCurrentPaymentType, useCashless, useBonus) first run
 * checkCashless or checkBonus, which can rewrite that cached selection as a side effect. Bonus
 * choices are also kept per client id in bonusOptions, and those entries override the plain
 * useBonus and bonusSum fields. Order state comes in through updateFromNewState and edits through
 * updateFromEditState, while the discount getters combine bonus balance, promo code and referral
 * values capped by getBonusMax.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import appstate.PaymentManager;

import android.text.TextUtils;

import androidx.annotation.Keep;

import payment.PaymentRules;
import payment.PaymentSelectionCache;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentUtils;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import app.order.OrderController;
import app.promotion.PromotionRepository;
import app.log.AppLogger;
import app.client.ClientInfoRepository;
import crewtypes.CrewTypeManager;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Keep
public class PaymentOptions {

    /**
     * totalSum is the trip fare, and the cash, cashless and card sums are its parts.
     * setWholeTripSumForCurrentPaymentType puts totalSum minus bonusSum into one of these parts.
     */
    protected double totalSum;
    protected double cashSum;
    protected double cashlessSum;
    protected double cardSum;
    private double cardCommission;
    protected double bonusSum;
    /**
     * Stays -1 until setCorrectedBonusSum is called, so -1 means no corrected value has been set.
     */
    private double correctedBonusSum = -1; //< Откорректированный бонус, для указания юзеру.
    private String clientName;
    protected boolean useBonusMax;

    /**
     * The three sum flags are mutually exclusive: each setXxxSumChanged raises its own flag and
     * clears the other two. dropChangeFlags clears all five. When paymentTypeChanged is set,
     * updateFromNewState returns early.
     */
    private boolean cashlessSumChanged;
    private boolean cardSumChanged;
    private boolean cashSumChanged;
    private boolean bonusSumChanged;
    private boolean paymentTypeChanged;

    protected boolean useBonus;
    /**
     * Per-client bonus state keyed by the id from getClientInfoId. When an entry exists it wins
     * over the useBonus and bonusSum fields. clearBonusOptionsParams and updateFromEditState
     * replace the map object instead of clearing it.
     */
    protected HashMap<Integer, BonusOptions> bonusOptions = new HashMap<>();

    /**
     * Only crew types whose canUseAuctionOrders is true get an entry. Lookups for any other id
     * fall back to -1 or false.
     */
    private final HashMap<Integer, AuctionOption> auctionOptions = new HashMap<>();

    /**
     * Local copy of the cached card id, refreshed by the constructor, partialReInit and
     * updateFromNewState. setSelectedCardId changes only this copy, while setUseCard also writes
     * the cache.
     */
    protected String selectedCardId;
    private boolean cashlessImplicit;

    /**
     * Null means no auto-payment. The isXxxPaymentSystem checks compare against this value, and
     * isNoAutoPaymentSystem tests for null.
     */
    protected OrdersHistoryItem.PaySystem autoPaymentSystem;
    protected boolean clientUseBankCard;
    protected boolean clientUseCashless;

    /**
     * Raw status strings from AutoPaymentForState, compared to "failed", "success" and
     * "waiting_confirm". Both are set to null when updateFromNewState gets no auto-payment.
     */
    private String autoPaymentState;
    private String autoPaymentHoldState;
    /**
     * Values stored as the current payment type in PaymentSelectionCache and compared with equals
     * by the useXxx methods.
     */
    public static final String PAYMENT_TYPE_CASH = "cash";
    public static final String PAYMENT_TYPE_CASHLESS = "cashless";
    public static final String PAYMENT_TYPE_CASHLESS_AND_CASH = "cashless_n_cash";
    public static final String PAYMENT_TYPE_CARD = "card";
    public static final String PAYMENT_TYPE_QR = "qr";
    public static final String PAYMENT_TYPE_GOOGLE_PAY = "gPay";
    private String gPayToken;
    private GpayCardInfo gPayInfo;
    private GpayTransaction gPayTransaction;
    private DeviceInfo deviceInfo;

    @Keep
    public static class GpayCardInfo {

        @SerializedName("cardNetwork")
        public String cardNetwork;
        @SerializedName("cardDetails")
        public String cardDetails;
    }


    /**
     * Returns the family card whose id equals the selected card id exactly, including case.
     * Returns null when the list is null or empty, when no card is selected, or when nothing
     * matches.
     */
    public CardForStorage getUsedFamilyBankCard(String serviceProviderId) {
        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForFamily(serviceProviderId);
        String cardId = getUseCard();
        if (cards == null || cards.isEmpty() || TextUtils.isEmpty(cardId)) return null;
        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * One per client id: whether that client uses bonuses and how much of the bonus sum to apply.
     */
    @Keep
    protected static class BonusOptions {
        protected boolean useBonus;
        protected double bonusSum;
    }

    /**
     * A cost of -1 means no auction cost has been set, so getAuctionCost returns -1 both for an
     * unset cost and for an unknown crew type.
     */
    private static class AuctionOption {
        private boolean auction;
        private double cost = -1;
    }

    /**
     * Unlike the one-argument overload, this takes the card id from the cache entry for the given
     * client id (as a string) and compares ignoring case.
     */
    public CardForStorage getUsedFamilyBankCard(String serviceProviderId, int clientId) {
        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForFamily(serviceProviderId);
        String cardId = PaymentSelectionCache.getSelectedCardIdForClient(String.valueOf(clientId));
        if (cards.isEmpty() || TextUtils.isEmpty(cardId)) return null;
        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Does nothing when there is no client id. A new entry copies the current useBonus flag; an
     * existing entry gets only its sum updated. The put is needed to store a newly created entry.
     */
    protected void setBonusOptionsParams(double bonusSum) {
        Integer id = getClientInfoId();
        if (id != null) {
            BonusOptions options = bonusOptions.get(id);
            if (options == null) {
                options = new BonusOptions();
                options.bonusSum = bonusSum;
                options.useBonus = useBonus;
            } else {
                options.bonusSum = bonusSum;
            }
            bonusOptions.put(id, options);
        }
    }

    /**
     * Looks only at the cached payment type, not at whether a card id is selected.
     */
    public boolean useCard() {
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CARD);
    }

    /**
     * Turning bonuses off also zeroes the stored sum. Because getBonusSum prefers an existing
     * entry, a field bonusSum of 150 then reads as 0.0 for this client.
     */
    protected void setBonusOptionsParams(boolean bonus) {
        Integer id = getClientInfoId();
        if (id != null) {
            BonusOptions options = bonusOptions.get(id);
            if (options == null) {
                options = new BonusOptions();
            }
            options.useBonus = bonus;
            if (!bonus) options.bonusSum = 0d;
            bonusOptions.put(id, options);
        }
    }

    /**
     * Needs the cached type to be card and the argument to equal the local selectedCardId; equals
     * is called on cardId, so a null argument throws.
     */
    public boolean useCard(String cardId) {
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CARD) && cardId.equals(selectedCardId);
    }

    /**
     * The cached bonus flag is read and then overridden at once by setUseBonus(false). That call
     * writes false to the cache and creates a bonus entry with sum 0 for the current client, so
     * getBonusSum returns 0 until setBonusSum is called.
     */
    public PaymentOptions() {
        selectedCardId = PaymentSelectionCache.getCurrentSelectedCardId();
        useBonus = PaymentSelectionCache.isCurrentBonusesSelected();
        setUseBonus(false);
        initAuctionOptions();
    }

    private void checkBonus() {
        // Bonus use is kept only while PaymentManager reports isTipsEnabled. Otherwise
        // toggleUseBonus switches it off, which also updates the cache and the client's entry.
        boolean isCashlessTariffAllowed = PaymentManager.getInstance().isTipsEnabled();

        if (useBonus && !isCashlessTariffAllowed) {
            toggleUseBonus();
        }
    }

    private void checkCashless() {
        // Only the plain cashless type is checked, so "cashless_n_cash" is never reset here. If
        // neither cashless mode nor Sber is available, the cached type falls back to cash.
        boolean useCashless = PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CASHLESS);
        boolean cashlessAllowed = PaymentManager.getInstance().isCashlessMode() || PaymentManager.getInstance().isSberAvailable() ? true : false;

        if (useCashless && !cashlessAllowed) {
            setUseCash();
        }
    }

    /**
     * Returns 0 without a current client. When bonuses are on but no sum is set, the full
     * getBonusMax is used. Otherwise the explicit sum is capped by the client's max or by the
     * balance; for example, a balance of 300 and a bonusSum of 500 give 300.
     */
    private double getBonusDiscount() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info == null) return 0;
        if (info.useBonusMax()) {
            double bonusMax = info.getBonusMax();
            if (useBonus && bonusSum == 0) {
                return getBonusMax();
            }
            return Math.min(bonusMax, bonusSum);
        }
        if (useBonus && bonusSum == 0) {
            return getBonusMax();
        }
        return Math.min(info.getBonusValue(), bonusSum);
    }

    /**
     * A promo code takes precedence over a referral value, and both add to the bonus balance. With
     * useBonusMax, a max of 200, a balance of 150 and a promo of 100, the result is min(200, 250)
     * = 200. Without useBonusMax, a promo or referral value is added even to a negative balance.
     */
    private double getBonusMax() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info == null) return 0;
        double result = 0;
        if (info.useBonusMax()) {
            if (info.getBonusMax() > 0) {
                result = Math.min(info.getBonusMax(), info.getBonusValue() + (isUsePromo() ? getPromoCodeValue() : (isUseRefCode() ? getRefCodeValue() : 0)));
            } else if (info.getBonusValue() >= 0) {
                result = info.getBonusValue() + (isUsePromo() ? getPromoCodeValue() : (isUseRefCode() ? getRefCodeValue() : 0));
            } else {
                result = isUsePromo() ? getPromoCodeValue() : (isUseRefCode() ? getRefCodeValue() : 0);
            }
        } else {
            if (isUsePromo()) {
                result = getPromoCodeValue() + info.getBonusValue();
            } else if (isUseRefCode()) {
                result = getRefCodeValue() + info.getBonusValue();
            } else {
                // Without a promo or referral code only a positive bonus balance counts
                result = info.getBonusValue() > 0 ? info.getBonusValue() : 0;
            }
        }
        return result;
    }

    /**
     * Entity clients get no promo discount. The else branch runs exactly when isUseRefCode would
     * be true, and it parses the referral message after turning commas into points, so "12,5"
     * becomes 12.5. Any parse failure is logged and yields 0.
     */
    private double getPromoDiscount() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null && clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0;
        }
        PromotionRepository promoRepository = PromotionRepository.getInstance();
        String promoMessage = promoRepository.getPromoMessage();
        if (!promoRepository.isReferralAllowed() || promoRepository.isLinkedPartner() || TextUtils.isEmpty(promoMessage)) {
            if (!promoRepository.isPromoAllowed()) return 0;
            PromoCode currentPromoCode = promoRepository.findPromoCode(promoRepository.getSelectedPromoCode());
            if (currentPromoCode == null) return 0;
            String promoCodeValue = currentPromoCode.getValue();
            if (TextUtils.isEmpty(promoCodeValue)) return 0;
            try {
                return Double.parseDouble(promoCodeValue);
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
                return 0;
            }
        } else {
            try {
                return Double.parseDouble(promoMessage.replaceAll(",", "."));
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
                return 0;
            }
        }
    }

    /**
     * Adds a fresh AuctionOption for each crew type that allows auction orders and leaves the map
     * untouched when no list is loaded. Existing entries are not removed here;
     * reInitAuctionOptions clears the map first.
     */
    private void initAuctionOptions() {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        ListCrewTypes listCrewTypes = crewTypeManager.getListCrewTypes();
        if (listCrewTypes == null) return;
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) return;
        for (CrewType crewType : crewTypes) {
            if (crewType == null || !crewType.canUseAuctionOrders()) continue;
            AuctionOption auctionOption = new AuctionOption();
            auctionOptions.put(crewType.getCrewTypeId(), auctionOption);
        }
    }

    /**
     * Returns false when either argument is null. All comparisons use exact double equality. The
     * cash and cashless check fires only when both sums differ, so a changed cash sum with an
     * unchanged cashless sum does not trigger on its own.
     */
    private boolean needToReInit(BillForState billForState, AutoPaymentForState autoPayment) {
        if (billForState == null || autoPayment == null) {
            return false;
        }
        if (totalSum != billForState.getSum()) {
            return true;
        }
        if (cashSum != billForState.getCashSum() && cashlessSum != billForState.getCashlessSum()) {
            return true;
        }
        if (bonusSum != billForState.getBonusSum()) {
            return true;
        }
        if (useBonusMax != billForState.isClientUseBonus()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the JSON stored under the active order's id and builds it with Gson, skipping
     * transient, static and final fields. The current deviceInfo is kept when nothing is stored.
     * Parse errors are not caught here, so they reach updateFromNewState's caller.
     */
    private void restoreDeviceInfo() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder == null) return;

        String deviceInfoJson = PaymentSelectionCache.getDeviceInfo(String.valueOf(createdOrder.getOrderId()));

        if (deviceInfoJson != null && !deviceInfoJson.isEmpty()) {
            JsonObject jsonObject = JsonParser.parseString(deviceInfoJson).getAsJsonObject();
            DeviceInfo restoredInfo = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL
            ).create().fromJson(
                    jsonObject,
                    new TypeToken<DeviceInfo>() {
                    }.getType()
            );
            if (restoredInfo != null) {
                this.deviceInfo = restoredInfo;
            }
        }

    }

    /**
     * Works like restoreDeviceInfo, except that a JsonParseException, or an IllegalStateException
     * from getAsJsonObject on non-object JSON, is logged and gPayTransaction is left as it was.
     */
    private void restoreGpayTran() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder == null) return;
        try {
            String gpayDetailsJson = PaymentSelectionCache.getGpayTransaction(String.valueOf(createdOrder.getOrderId()));

            if (gpayDetailsJson != null && !gpayDetailsJson.isEmpty()) {
                JsonObject jsonObject = JsonParser.parseString(gpayDetailsJson).getAsJsonObject();
                GpayTransaction savedTran = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL
                ).create().fromJson(
                        jsonObject,
                        new TypeToken<GpayTransaction>() {
                        }.getType()
                );
                if (savedTran != null) {
                    this.gPayTransaction = savedTran;
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * The constant comes first in each of these comparisons, so a null state returns false instead
     * of throwing.
     */
    public boolean autoPaymentHoldStateIsFailed() {
        return "failed".equals(autoPaymentHoldState);
    }

    public boolean autoPaymentHoldStateIsSuccess() {
        return "success".equals(autoPaymentHoldState);
    }

    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentHoldState);
    }

    /**
     * True for both null and the empty string.
     */
    public boolean autoPaymentStateIsEmpty() {
        return TextUtils.isEmpty(autoPaymentState);
    }

    public boolean autoPaymentStateIsFailed() {
        return "failed".equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsSuccess() {
        return "success".equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentState);
    }

    /**
     * Like getDiscount, but each part is limited with applyBonusLimitWithCost against the crew
     * type's cost. An explicit positive bonus sum is returned as is, without the limit.
     */
    private double getDiscountForCrewType(double sum) {
        double bonus = getBonusSum();
        if (bonus > 0) {
            return bonus;
        }
        double limit = Math.max(0, getBonusMax());
        double discount = (useBonus ? Math.max(0, PaymentUtils.applyBonusLimitWithCost(getBonusDiscount(), limit, sum)) : 0)
                + ((isUsePromo() || isUseRefCode()) ? Math.max(0, PaymentUtils.applyBonusLimitWithCost(getPromoDiscount(), limit, sum)) : 0);
        return Math.min(discount, limit);
    }

    /**
     * In auction mode a discount can always be shown. Otherwise it needs an uncreated order with
     * at least two addresses, where both departure and destination have coordinates.
     */
    public boolean canShowDiscount() {
        if (!(PaymentManager.getInstance().isAuction() || OrderController.getInstance().isAuctionEnabled())) {
            UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
            if (order == null) return false;
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses == null || addresses.size() < 2) return false;

            AddressBeforeCreating from = order.getDepartureAddress();
            AddressBeforeCreating to = order.getDestinationAddress();
            return from != null && from.withCoordinates() && to != null && to.withCoordinates();
        }
        return true;
    }

    public void clearAllPaymentOptions(int clientInfoId) {
        // Clears only the cached data for that client; this object's fields keep their values.
        PaymentSelectionCache.clearClientPaymentData(clientInfoId);
    }

    /** < Сбрасывает параметры бонусов */
    public void clearBonusOptionsParams() {
        // The old map is replaced rather than cleared, so a map taken from an edit object in
        // updateFromEditState stays intact there.
        bonusOptions = new HashMap<>();
    }

    public void dropChangeFlags() {
        cashSumChanged = paymentTypeChanged = cashlessSumChanged = cardSumChanged = bonusSumChanged = false;
    }

    /**
     * Returns -1 both for a crew type with no entry and for an entry whose cost was never set.
     */
    public double getAuctionCost(int crewTypeId) {
        AuctionOption auctionOption = auctionOptions.get(crewTypeId);
        if (auctionOption == null) return -1;
        return auctionOption.cost;
    }

    /**
     * An existing client entry wins even when its sum is 0; the bonusSum field is used only when
     * there is no entry.
     */
    public double getBonusSum() {
        Double bonus = getBonusSumFromBonusOptions();
        if (bonus != null) {
            return bonus;
        }
        return bonusSum;
    }

    /**
     * Returns null rather than 0 when there is no client id or no entry, so callers can tell
     * "absent" from "zero".
     */
    private Double getBonusSumFromBonusOptions() {
        Integer id = getClientInfoId();
        if (id != null) {
            BonusOptions options = bonusOptions.get(id);
            if (options != null) {
                return options.bonusSum;
            }
        }
        return null;
    }

    /**
     * Unlike getBonusSum, a zero entry falls through to the field. With an entry of 0 and a field
     * of 200, this returns 200 while getBonusSum returns 0.
     */
    public double getCalculatedBonusSum() {
        Double bonus = getBonusSumFromBonusOptions();
        if (bonus != null && bonus > 0) {
            return bonus;
        }
        return bonusSum;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    /**
     * Prefers the client of the active order, then the current client, and returns null when
     * neither exists.
     */
    protected Integer getClientInfoId() {
        Integer id;
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            id = order.getClientId();
        } else {
            ClientInfo c = ClientInfoRepository.getInstance().getCurrentClient();
            if (c == null) {
                return null;
            }
            id = c.getId();
        }
        return id;
    }

    public void partialReInit() {
        // Refreshes only the card id; sums and bonus state are untouched.
        selectedCardId = PaymentSelectionCache.getCurrentSelectedCardId();
    }

    public String getClientName() {
        return clientName;
    }

    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public String getCurrentPaymentType() {
        // Both checks may rewrite the cached type or bonus flag before it is read, so this getter
        // has side effects.
        checkCashless();
        checkBonus();
        return PaymentSelectionCache.getCurrentPaymentType();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * A positive explicit bonus sum is returned directly. Otherwise the bonus and promo parts are
     * each passed through applyBonusLimit and floored at 0, and their total is capped at the
     * limit. For example, parts of 150 and 100 with a limit of 200 give min(250, 200) = 200.
     */
    public double getDiscount() {
        double bonus = getBonusSum();
        if (bonus > 0) {
            return bonus;
        }
        double limit = Math.max(0, getBonusMax());
        double discount = (useBonus ? Math.max(0, PaymentUtils.applyBonusLimit(getBonusDiscount(), limit)) : 0)
                + ((isUsePromo() || isUseRefCode()) ? Math.max(0, PaymentUtils.applyBonusLimit(getPromoDiscount(), limit)) : 0);
        return Math.min(discount, limit);
    }

    /**
     * Floored at zero, so a fare of 300 with a discount of 350 gives 0.
     */
    public double getFinalPrice(double sum) {
        return Math.max(sum - getDiscount(), 0);
    }

    /**
     * The discount is computed against crewTypeCost but subtracted from sum.
     */
    public double getFinalPriceForCrewType(double sum, double crewTypeCost) {
        return Math.max(sum - getDiscountForCrewType(crewTypeCost), 0);
    }

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    /**
     * Checks cash, then cashless, then card, and returns the first positive sum, or 0 if none is
     * positive.
     */
    public double getNoneEmptySum() {
        if (cashSum > 0) return cashSum;
        if (cashlessSum > 0) return cashlessSum;
        if (cardSum > 0) return cardSum;
        return 0;
    }

    /**
     * Returns the numeric value of the selected promo code, or 0 when no code matches.
     */
    protected double getPromoCodeValue() {
        PromotionRepository promotionRepository = PromotionRepository.getInstance();
        String codeName = promotionRepository.getSelectedPromoCode();
        PromoCode promoCode = promotionRepository.findPromoCode(codeName);
        if (promoCode != null) {
            return promoCode.getNumberValue();
        }
        return 0;
    }

    protected double getRefCodeValue() {
        return PromotionRepository.getInstance().getPromoBonus();
    }

    /**
     * Returns the first SBP card in the general card list, or null if there is none.
     */
    public CardForStorage getSbpCard() {
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        for (CardForStorage card: cards) {
            if(card != null && card.isSbp()) return card;
        }
        return null;
    }


    public double getTotalSum() {
        return totalSum;
    }

    /**
     * Returns null when there is no client or entry, so useBonus falls back to the field.
     */
    protected Boolean getUseBonusFromBonusOptions() {
        Integer id = getClientInfoId();
        if (id != null) {
            BonusOptions options = bonusOptions.get(id);
            if (options != null) {
                return options.useBonus;
            }
        }
        return null;
    }

    public String getUseCard() {
        return selectedCardId;
    }

    /**
     * Same matching as the one-argument family lookup, but over the general card list.
     */
    public CardForStorage getUsedBankCard() {
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        String cardId = getUseCard();
        if (cards == null || cards.isEmpty() || TextUtils.isEmpty(cardId)) return null;

        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    public GpayCardInfo getgPayCardInfo() {
        return gPayInfo;
    }

    public String getgPayToken() {
        return gPayToken;
    }

    /**
     * Unknown crew types report false.
     */
    public boolean isAuction(int crewTypeId) {
        AuctionOption auctionOption = auctionOptions.get(crewTypeId);
        if (auctionOption == null) return false;
        return auctionOption.auction;
    }

    /** < Получает наличие параметров бонусов */
    public boolean isBonusParamExists() {
        // Looks up the current client only, whereas getClientInfoId prefers the active order's
        // client.
        ClientInfo c = ClientInfoRepository.getInstance().getCurrentClient();
        return c != null && bonusOptions.get(c.getId()) != null;
    }

    public boolean isBonusSumChanged() {
        return bonusSumChanged;
    }

    public boolean isCardPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean isCardSumChanged() {
        return cardSumChanged;
    }

    public boolean isCashSumChanged() {
        return cashSumChanged;
    }

    public boolean isCashlessImplicit() {
        return cashlessImplicit;
    }

    public boolean isCashlessSumChanged() {
        return cashlessSumChanged;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isGooglePaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    /**
     * True when both payment and hold succeeded yet a cash part remains alongside the card part.
     */
    public boolean isHoldInsufficient() {
        return
                autoPaymentStateIsSuccess()
                        && autoPaymentHoldStateIsSuccess()
                        && getCashSum() > 0
                        && getCardSum() > 0;
    }

    /**
     * Any non-null hold state counts, including "failed".
     */
    public boolean isHoldUsed() {
        return autoPaymentHoldState != null;
    }

    public boolean isNoAutoPaymentSystem() {
        return autoPaymentSystem == null;
    }

    /**
     * Normalizes "" to null on both objects before comparing, which mutates the argument and this
     * object. Sums use exact double equality and the auto-payment system is compared by identity.
     * Two null card ids count as equal, and non-null ids must be equal. useBonusMax and
     * bonusOptions are not compared.
     */
    public boolean isPaymentOptionChanged(PaymentOptionsForEdit options) {

        if (Objects.equals(options.selectedCardId, "")) options.selectedCardId = null;
        if (Objects.equals(selectedCardId, "")) selectedCardId = null;

        if (totalSum != options.totalSum
                || cashSum != options.cashSum
                || cashlessSum != options.cashlessSum
                || bonusSum != options.bonusSum
                || cardSum != options.cardSum
                || clientUseBankCard != options.clientUseBankCard
                || clientUseCashless != options.clientUseCashless
                || useBonus != options.useBonus
                || !((options.autoPaymentSystem == null && autoPaymentSystem == null)
                || (options.autoPaymentSystem != null && options.autoPaymentSystem == autoPaymentSystem))
                || !((options.selectedCardId == null && selectedCardId == null)
                || (options.selectedCardId != null && selectedCardId != null))
                || (selectedCardId != null && !selectedCardId.equals(options.selectedCardId))) {
            return true;
        }
        return false;
    }

    public boolean isQrPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.QR;
    }

    public boolean isSberPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    public boolean isSbpPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.SBP_PAY;
    }

    public boolean isSumChanged() {
        // bonusSumChanged is not included.
        return cardSumChanged || cashlessSumChanged || cashSumChanged;
    }

    public boolean isUseBonusMax() {
        return useBonusMax;
    }

    public boolean isUseImplicitBonuses() {
        // May call checkBonus through useBonus(), so it can switch bonuses off in the cache.
        return useBonus() || getBonusSum() > 0;
    }

    protected boolean isUsePromo() {
        // Needs promos to be allowed and a selected code to be found with a positive numeric
        // value.
        PromotionRepository promoRepository = PromotionRepository.getInstance();
        boolean isActivePromo = promoRepository.isPromoAllowed();
        PromoCode selectedPromoCode = promoRepository.findPromoCode(promoRepository.getSelectedPromoCode());
        return isActivePromo && selectedPromoCode != null && selectedPromoCode.getNumberValue() > 0;
    }

    protected boolean isUseRefCode() {
        // Needs referrals to be allowed, the client not to be a linked partner, and a non-empty
        // promo message.
        PromotionRepository promoRepository = PromotionRepository.getInstance();
        String promoMessage = promoRepository.getPromoMessage();
        return promoRepository.isReferralAllowed()
                && !promoRepository.isLinkedPartner()
                && !TextUtils.isEmpty(promoMessage);
    }

    public void reInitAuctionOptions() {
        // Clearing first drops all earlier auction flags and costs before new entries are built.
        auctionOptions.clear();
        initAuctionOptions();
    }

    public void reSaveSelectedPaymentTypes() {
        // Copies the selections stored under order key "0" into the current selection, then clears
        // the Google Pay transaction stored under "0".
        PaymentSelectionCache.saveSelectedPaymentType(PaymentSelectionCache.getPaymentTypeForOrder("0"));
        PaymentSelectionCache.saveSelectedCardId(PaymentSelectionCache.getSelectedCardId("0"));
        PaymentSelectionCache.setBonusesSelected(
                PaymentSelectionCache.isBonusesSelectedFor("0"));
        PaymentSelectionCache.saveGpayTransaction(PaymentSelectionCache.getGpayTransaction("0"));
        PaymentSelectionCache.clearGpayTransaction("0");
    }

    public void resetSelectedBonuses() {
        PaymentSelectionCache.clearSelectedBonuses();
    }

    /**
     * The crew type id only has to exist in the map; the flag is then set on every entry. Putting
     * an existing key during entrySet iteration replaces its value without a structural change, so
     * the iteration does not fail.
     */
    public void setAuction(boolean isAuction, int crewTypeId) {
        if (auctionOptions.get(crewTypeId) == null) return;
        for (Map.Entry<Integer, AuctionOption> entry : auctionOptions.entrySet()
        ) {
            Integer key = entry.getKey();
            AuctionOption option = entry.getValue();
            if (option == null) continue;
            option.auction = isAuction;
            auctionOptions.put(key, option);
        }
    }

    /**
     * Same pattern as setAuction: once the id exists, the cost is written to every entry.
     */
    public void setAuctionCost(double cost, int crewTypeId) {
        if (auctionOptions.get(crewTypeId) == null) return;
        for (Map.Entry<Integer, AuctionOption> entry : auctionOptions.entrySet()
        ) {
            Integer key = entry.getKey();
            AuctionOption option = entry.getValue();
            if (option == null) continue;
            option.cost = cost;
            auctionOptions.put(key, option);
        }
    }

    /**
     * Besides the field, raises the changed flag and mirrors the sum into the current client's
     * entry.
     */
    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
        this.bonusSumChanged = true;
        setBonusOptionsParams(bonusSum);
    }

    public void setBonusSumChanged() {
        this.bonusSumChanged = true;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    /**
     * The card flag excludes the cash and cashless flags; the two setters below follow the same
     * rule for their own sums.
     */
    public void setCardSumChanged() {
        this.cardSumChanged = true;
        cashlessSumChanged = false;
        cashSumChanged = false;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public void setCashSumChanged() {
        this.cashSumChanged = true;
        cashlessSumChanged = false;
        cardSumChanged = false;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public void setCashlessSumChanged() {
        this.cashlessSumChanged = true;
        cashSumChanged = false;
        cardSumChanged = false;
    }

    public void setCorrectedBonusSum(double sum) {
        correctedBonusSum = sum;
    }

    public void setCurrentPaymentType(String paymentType) {
        // Writes any string to the cache without checking it against the PAYMENT_TYPE constants.
        PaymentSelectionCache.saveSelectedPaymentType(paymentType);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setGPayTransaction(GpayTransaction gPayTransaction) {
        this.gPayTransaction = gPayTransaction;
    }

    public void setPaymentTypeChanged() {
        paymentTypeChanged = true;
    }

    public void setPaymentTypeUnChanged() {
        paymentTypeChanged = false;
    }

    public void setSelectedCardId(String cardId) {
        // Changes only the local copy; the cached card id is left as it was.
        selectedCardId = cardId;
    }

    public void setUseBonus(boolean useBonus) {
        // Writes the field, the cache and the client's entry; false also zeroes the entry's sum.
        this.useBonus = useBonus;
        PaymentSelectionCache.setBonusesSelected(useBonus);
        setBonusOptionsParams(useBonus);
    }

    public void setUseBonusMax(boolean useBonusMax) {
        this.useBonusMax = useBonusMax;
    }

    public void setUseCard(String id) {
        // Sets the card type and stores the card id both locally and in the cache.
        PaymentSelectionCache.saveSelectedPaymentType(PAYMENT_TYPE_CARD);
        selectedCardId = id;
        PaymentSelectionCache.saveSelectedCardId(id);
    }

    public void setUseCash() {
        PaymentSelectionCache.saveSelectedPaymentType(PAYMENT_TYPE_CASH);
    }

    public void setUseCashless() {
        PaymentSelectionCache.saveSelectedPaymentType(PAYMENT_TYPE_CASHLESS);
    }

    /**
     * Google Pay is saved only when a card is available and isReadyToPay is set; otherwise the
     * previous type stays.
     */
    public void setUseGooglePay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isGpayEnabled() && paymentManager.isReadyToPay()) {
            PaymentSelectionCache.saveSelectedPaymentType(PAYMENT_TYPE_GOOGLE_PAY);
        }
    }

    public void setUseQR() {
        PaymentSelectionCache.saveSelectedPaymentType(PAYMENT_TYPE_QR);
    }

    public void setUseSber(String cardId) {
        // Sber is stored as a card selection; useSberPay tells the two apart by the card's
        // isSberPayCard.
        setUseCard(cardId);
    }

    public void setWholeTripSumForCurrentPaymentType() {
        // All three sums start at zero. With a total of 500 and a bonus of 100, 400 goes to cash
        // for cash or QR, to card or cashless with its changed flag, and other types leave all
        // three at 0.
        cardSum = cashlessSum = cashSum = 0;

        switch (PaymentSelectionCache.getCurrentPaymentType()) {
            case PAYMENT_TYPE_CASH:
            case PAYMENT_TYPE_QR:
                cashSum = totalSum - bonusSum;
                break;
            case PAYMENT_TYPE_CARD:
                cardSum = totalSum - bonusSum;
                setCardSumChanged();
                break;
            case PAYMENT_TYPE_CASHLESS:
                cashlessSum = totalSum - bonusSum;
                setCashlessSumChanged();
                break;
        }
    }

    public void setgPayCardInfo(GpayCardInfo gPayInfo) {
        this.gPayInfo = gPayInfo;
    }

    public void setgPayToken(String gPayToken) {
        this.gPayToken = gPayToken;
    }

    @Override
    public String toString() {
        // Built from the main sums and flags; bonusOptions, Google Pay data and the hold state are
        // not included.
        String result = "PaymentOptions{ " +
                "totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", bonusSum=" + bonusSum +
                ", cardSum=" + cardSum +
                ", cardCommission=" + cardCommission +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", useBonus=" + useBonus +
                ", autoPaymentState='" + autoPaymentState + '\'' +
                ", clientName='" + clientName + '\'' +
                ", autoPaymentSystem=" + autoPaymentSystem +
                " selectedCardId='" + selectedCardId + '\'' +
                '}';
        return result;
    }

    /**
     * Flips the field directly, ignoring any client entry, then writes the new value to the cache
     * and the entry.
     */
    public void toggleUseBonus() {
        useBonus = !useBonus;
        PaymentSelectionCache.setBonusesSelected(useBonus);
        setBonusOptionsParams(useBonus);
    }

    public void update() {
        // Clears cached selection data only; this object's fields stay as they are.
        PaymentSelectionCache.clearCurrentPaymentData();
        PaymentSelectionCache.clearCurrentOrderWithBonus();
    }

    public void updateCommission(double commission) {
        cardCommission = commission;
    }

    /**
     * Does nothing for null. It copies sums and flags, keeps the card id only when the client uses
     * a bank card, and shares the edit object's bonusOptions map, so later setUseBonus calls also
     * change that map. cardSumChanged and bonusSumChanged are not copied.
     */
    public void updateFromEditState(PaymentOptionsForEdit options) {
        if (options == null) return;

        totalSum = options.totalSum;
        cashSum = options.cashSum;
        cashlessSum = options.cashlessSum;
        bonusSum = options.bonusSum;
        cardSum = options.cardSum;
        clientUseBankCard = options.clientUseBankCard;
        autoPaymentSystem = options.autoPaymentSystem;
        clientUseCashless = options.clientUseCashless;
        useBonus = options.useBonus;
        useBonusMax = options.useBonusMax;
        selectedCardId = options.clientUseBankCard ? options.selectedCardId : null;
        bonusOptions = options.bonusOptions;
        cashSumChanged = options.isCashSumChanged();
        cashlessSumChanged = options.isCashlessSumChanged();

        // Pushes the selection into the cache by auto-payment system. CARD and SBER_PAY need a
        // non-empty card id, and GOOGLE_PAY may leave the type unchanged. Without a system,
        // cashless wins, then cash unless a bank card is used.
        if (autoPaymentSystem != null) {
            switch (autoPaymentSystem) {
                case CARD:
                case SBER_PAY:
                    if (selectedCardId != null && !selectedCardId.isEmpty()) {
                        setUseCard(selectedCardId);
                    }
                    break;
                case GOOGLE_PAY:
                    setUseGooglePay();
                    break;
                case QR:
                    setUseQR();
                    break;
                default:
                    break;
            }
        } else {
            if (clientUseCashless) {
                setUseCashless();
            } else if (!clientUseBankCard) {
                setUseCash();
            }
        }

        // Bonuses stay on if a sum was applied, even when the flag was off.
        boolean doUseBonus = bonusSum > 0 || useBonus;
        setUseBonus(doUseBonus);
    }

    /**
     * billForState is dereferenced after the reinit check, so it must not be null. cardSumChanged
     * is not reset by the reinit branch.
     */
    public void updateFromNewState(BillForState billForState, AutoPaymentForState autoPayment, String clientName) {

        if (needToReInit(billForState, autoPayment)) {
            cashSumChanged = cashlessSumChanged = bonusSumChanged = paymentTypeChanged = false;
        }

        totalSum = billForState.getSum();
        cashSum = billForState.getCashSum();
        cashlessSum = billForState.getCashlessSum();
        cardSum = billForState.getBankCardSum();
        cashlessImplicit = billForState.isCashless();

        // While the order is open, card or Google Pay with a bank card, and the bill reports cash
        // but no card, the cash moves to card: cash 400 and card 0 become card 400 and cash 0.
        if (!OrderController.getInstance().isOrderCompleted() &&
                ((useCard() && billForState.isClientUseBankCard()) || (useGooglePay() && billForState.isClientUseBankCard())) &&
                billForState.getCashSum() != 0 &&
                billForState.getBankCardSum() == 0) {
            cashSum = 0;
            cardSum = billForState.getCashSum();
        }
        bonusSum = billForState.getBonusSum();
        if (autoPayment != null) {
            autoPaymentState = autoPayment.getStatus();
            autoPaymentHoldState = autoPayment.getHoldStatus();
            autoPaymentSystem = autoPayment.getPaySystem();
        } else {
            autoPaymentSystem = null;
            autoPaymentState = null;
            autoPaymentHoldState = null;
        }
        this.clientName = clientName;
        clientUseCashless = billForState.isCashless();
        clientUseBankCard = billForState.isClientUseBankCard();
        selectedCardId = PaymentSelectionCache.getCurrentSelectedCardId();
        useBonus = PaymentSelectionCache.isCurrentBonusesSelected();
        useBonusMax = billForState.isClientUseBonus();

        // A payment type changed locally stops the steps below: the cashless top-up, the
        // commission reset, the Google Pay restore and the device info restore.
        if (paymentTypeChanged) {
            return;
        }

        double cashlessSumAvailable = PaymentRules.getCashlessAvailable();
        // For cash plus cashless with no cashless part yet, fills the available cashless amount
        // when it is positive and below the total: a total of 500 with 300 available gives
        // cashless 300.
        if (getCurrentPaymentType().equals(PAYMENT_TYPE_CASHLESS_AND_CASH) && cashlessSumAvailable < getTotalSum() && cashlessSum == 0 && cashlessSumAvailable > 0) {
            cashlessSum = cashlessSumAvailable;
            setCashlessSum(cashlessSumAvailable);
            setCashlessSumChanged();
        }
        if (isNoAutoPaymentSystem()) {
            updateCommission(0);
        }

        // Restores the Google Pay transaction from the cache only when none is held in memory.
        if (getCurrentPaymentType().equals(PAYMENT_TYPE_GOOGLE_PAY) && gPayTransaction == null) {
            restoreGpayTran();
        }

        restoreDeviceInfo();
    }

    public boolean useBonus() {
        // checkBonus may turn bonuses off first; after that, a client entry overrides the field.
        checkBonus();
        Boolean bonus = getUseBonusFromBonusOptions();
        if (bonus != null) {
            return bonus;
        }
        return useBonus;
    }

    public boolean useBonusForTripWholeAmount() {
        // Exact double equality, so this is also true when both sums are 0.
        return bonusSum == totalSum;
    }

    public boolean useCash() {
        // Unlike useCashless, no availability check runs first.
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CASH);
    }

    public boolean useCashless() {
        checkCashless();
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CASHLESS);
    }

    public boolean useCashlessAndCash() {
        // checkCashless resets only the plain cashless type, so this check never changes a
        // "cashless_n_cash" selection.
        checkCashless();
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_CASHLESS_AND_CASH);
    }

    public boolean useFamilySbpPay(){
        // The provider id is the current client's payment gate owner, or null when there is no
        // client.
        String providerId = null;
        ClientInfo c = ClientInfoRepository.getInstance().getCurrentClient();
        if(c != null){
            providerId = c.getPaymentGateOwnerId();
        }
        CardForStorage card = getUsedFamilyBankCard(providerId);
        return useCard() && card != null && card.isSbp();
    }

    public boolean useGooglePay() {
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_GOOGLE_PAY);
    }

    public boolean useQR() {
        return PaymentSelectionCache.getCurrentPaymentType().equals(PAYMENT_TYPE_QR);
    }

    public boolean useSberPay() {
        // Needs the card type and a selected card from the general list that reports
        // isSberPayCard.
        CardForStorage card = getUsedBankCard();
        return useCard() && card != null && card.isSberPayCard();
    }

    public boolean useSbpPay() {
        // Same as useSberPay, but the selected card must report isSbp.
        CardForStorage card = getUsedBankCard();
        return useCard() && card != null && card.isSbp();
    }
}
