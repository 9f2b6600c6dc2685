/*
 * Keeps promo-code and referral logic behind one lazily created singleton, mostly as thin
 * pass-throughs to the static ReferralStorage and ReferralConfig. Promo codes arrive through
 * requestPromoCodes: the server list is converted to PromoCodes of kind "promo" and written to
 * storage. The selected code is then cleared if no stored code matches it. getPromoCodes re-reads
 * and re-parses storage on every call, and the enabled and pending flags live only in this
 * instance.
 */
package app.promotion;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.analytics2.PromoAnalytics;
import app.client.ClientInfoRepository;
import app.order.OrderController;
import app.referral.ReferralConfig;
import app.referral.ReferralStorage;
import app.referral.ReferralUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.promotion_provider.internal.PromoCodeSetParser;
import com.zenrenix.taxophone.provider.promotion_provider.internal.PromoDisplayPolicy;
import com.zenrenix.taxophone.provider.promotion_provider.internal.PromotionCodeChecker;
import com.zenrenix.taxophone.provider.promotion_provider.internal.PromotionManager;
import com.zenrenix.taxophone.provider.promotion_provider.internal.ReferralLinkHandler;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Single;
public class PromotionRepository {

    /**
     * Created on the first getInstance call; the constructor is private, so getInstance is the
     * only source.
     */
    private static PromotionRepository instance;

    /**
     * Handles VIEW intents and supplies the referral status and the wrong-Vtm message.
     */
    private final ReferralLinkHandler promotionStore = new ReferralLinkHandler();
    private final PromotionCodeChecker codeChecker = new PromotionCodeChecker();
    /**
     * Keyed by the active order's id as a string, or "" when there is no active order.
     */
    private final PromoDisplayPolicy orderCodes = new PromoDisplayPolicy();
    private final PromoCodeSetParser codeListParser = new PromoCodeSetParser();
    /**
     * In-memory flags with plain getters and setters; nothing here persists them.
     */
    private boolean enabled;
    private boolean pending;

    private PromotionRepository() {
    }

    // Clears the selected promo code when it is no longer among the stored codes
    private void clearInvalidPromoCodes() {

        String appliedCode = PromotionRepository.getInstance().getSelectedPromoCode();
        List<PromoCode> storedCodes = PromotionRepository.getInstance().getPromoCodes();

        // With no stored codes, no selection can be valid, so the selection is cleared even when
        // it is already empty.
        if (storedCodes == null || storedCodes.isEmpty()) {
            PromotionRepository.getInstance().setPromoCode("");
            return;
        }

        if (!appliedCode.isEmpty()) {
            boolean codeFound = false;

            // The comparison ignores case: a selection of "SUMMER10" is kept when "summer10" is
            // stored. Null entries and null codes are skipped.
            for (PromoCode storedCode : storedCodes) {
                if (storedCode != null && storedCode.getCode() != null && storedCode.getCode().equalsIgnoreCase(appliedCode)) {
                    codeFound = true;
                    break;
                }
            }

            if (!codeFound) {
                PromotionRepository.getInstance().setPromoCode("");
            }
        }
    }

    /**
     * Checked exceptions from the fetch propagate; requestPromoCodes wraps this call in
     * Single.fromCallable, which delivers them as onError.
     */
    private static List loadPromotions(int orderid) throws Exception {
        return PromotionManager.fetchPromoCodes(orderid);
    }

    /**
     * Each non-null response that has a name becomes a PromoCode whose code is that name and whose
     * kind is "promo"; unnamed entries are dropped. The responses are changed in place, and the
     * raw list, not the converted one, is returned.
     */
    private List processCodeResponses(List rawList) {
        List processedCodes;

        if (!rawList.isEmpty()) {
            processedCodes = new ArrayList();
            for (Object rawObject : rawList) {
                if (rawObject != null && ((CodeResponse) rawObject).getName() != null) {
                    CodeResponse response = (CodeResponse) rawObject;
                    response.setCode(response.getName());
                    response.setKind("promo");
                    processedCodes.add(new PromoCode(response, 0));
                }
            }
        } else {
            // An empty server list still stores an empty list, and clearInvalidPromoCodes then
            // clears the selected code.
            processedCodes = new ArrayList();
        }

        ReferralStorage.savePromoCodes(processedCodes);
        // Runs after the save because it checks the selection against what getPromoCodes reads
        // back from ReferralStorage.
        clearInvalidPromoCodes();
        return rawList;
    }

    // Returns the part of the code before the first "-"
    private String stripCodeSuffix(String fullCode) {
        if (fullCode == null || fullCode.isEmpty()) {
            return fullCode;
        }

        // Example: "SPRING-77" becomes "SPRING", and "-X" becomes ""; a code without "-" is
        // returned unchanged.
        int separatorIndex = fullCode.indexOf("-");
        if (separatorIndex != -1) {
            return fullCode.substring(0, separatorIndex);
        }
        return fullCode;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static PromotionRepository getInstance() {
        if (instance == null) {
            synchronized (PromotionRepository.class) {
                if (instance == null) {
                    instance = new PromotionRepository();
                }
            }
        }

        return instance;

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Parses the code-format translation config as a JSON object and copies each entry as a key
     * and its string value. With no config the map is empty; Gson throws if the text is malformed
     * or not a JSON object.
     */
    private HashMap getPromoValues() {
        HashMap<String, String> valuesMap = new HashMap();

        Object rawData = ReferralConfig.getCodeFormatTranslations();
        if (rawData != null) {
            JsonElement jsonElement = JsonParser.parseString(rawData.toString());
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            if (jsonObject != null && jsonObject.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

                if (entries != null && !entries.isEmpty()) {
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String entryValue = entry.getValue() != null ? entry.getValue().getAsString() : null;
                        valuesMap.put(entry.getKey(), entryValue);
                    }
                }
            }
        }

        return valuesMap;
    }

    /**
     * Same parsing as getPromoValues, applied to the instruction translations.
     */
    private HashMap getReferralValues() {
        HashMap<String, String> referralMap = new HashMap();

        Object rawReferralData = ReferralConfig.getInstructionTranslations();

        if (rawReferralData != null) {
            JsonElement jsonElement = JsonParser.parseString(rawReferralData.toString());
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            if (jsonObject != null && jsonObject.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

                if (entries != null && !entries.isEmpty()) {
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String entryValue = entry.getValue() != null ? entry.getValue().getAsString() : null;
                        referralMap.put(entry.getKey(), entryValue);
                    }
                }
            }
        }

        return referralMap;
    }

    /**
     * Re-parses the config on each call and looks up the part of the key before "-". Example:
     * "PROMO-42" with {"PROMO": "Invite friends"} returns "Invite friends". An empty map, a null
     * or empty key, or a missing or empty value falls back to ReferralConfig.getInstructions().
     */
    public String lookupReferralValue(String codeKey) {
        HashMap referralValues = getReferralValues();
        String normalizedKey;
        if (!referralValues.isEmpty() && codeKey != null && !codeKey.isEmpty()) {
            normalizedKey = stripCodeSuffix(codeKey);
            String referralValue = (String) referralValues.get(normalizedKey);
            if (referralValue != null && !referralValue.isEmpty()) {
                return referralValue;
            }
        }
        return ReferralConfig.getInstructions();
    }

    /**
     * Same lookup against the code-format translations, falling back to
     * ReferralConfig.getCodeFormat().
     */
    public  String lookupPromoValue(String codeKey) {
        HashMap promoValues = getPromoValues();
        String normalizedKey;
        if (!promoValues.isEmpty() && codeKey != null && !codeKey.isEmpty()) {
            normalizedKey = stripCodeSuffix(codeKey);
            String promoValue = (String) promoValues.get(normalizedKey);
            if (promoValue != null && !promoValue.isEmpty()) {
                return promoValue;
            }
        }
        return ReferralConfig.getCodeFormat();
    }

    public double getLevel1BonusPercent() {
        return ReferralConfig.getLevel1BonusPercent();
    }

    public double getLevel1BonusSum() {
        return ReferralConfig.getLevel1BonusSum();
    }

    public double getLevel2BonusPercent() {
        return ReferralConfig.getLevel2BonusPercent();
    }

    public double getLevel2BonusSum() {
        return ReferralConfig.getLevel2BonusSum();
    }

    public double getLevel3BonusPercent() {
        return ReferralConfig.getLevel3BonusPercent();
    }

    public double getLevel3BonusSum() {
        return ReferralConfig.getLevel3BonusSum();
    }

    public void setLastSharedDate(long value) {
        ReferralStorage.setLastSharedDate(value);
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getTermsLink() {
        return ReferralConfig.getTermsLink();
    }

    public boolean isLinkedPartner() {
        return ReferralUtils.isRefCodeFromUsersUsed();
    }

    public void setRefLastShownByPush(boolean flag) {
        ReferralStorage.setRefLastShownByPush(flag);
    }

    public String getWrongVtmMessage(Context context) {
        return promotionStore.getWrongVtmMessage(context);
    }

    public void clearPromoCodes() {
        ReferralStorage.clearPromoCodes();
    }

    /**
     * Clears the stored invite promo code, not the selected promo code; clearSelectedPromo handles
     * the selection.
     */
    public void clearInvalidPromo() {
        ReferralStorage.clearInvitePromoCode();
    }

    public boolean shouldShowAppRating() {
        return ReferralConfig.shouldShowAppRating();
    }

    public void resetRateAppDialog() {
        ReferralStorage.resetRateAppDialog();
    }

    /**
     * An empty string is the no-selection value, which clearInvalidPromoCodes leaves alone.
     */
    public void clearSelectedPromo() {
        ReferralStorage.setPromoCode("");
    }

    public Single checkPromoCode(String code) {
        return codeChecker.checkCode(code);
    }

    public void setPartnerCode(String code) {
        ReferralStorage.setInvitePromoCode(code);
    }

    public void incrementOrdersCounter() {
        ReferralStorage.incrementOrdersCounter();
    }

    public void setPromoCode(String value) {
        ReferralStorage.setPromoCode(value);
    }

    public boolean hasInvitePromo() {
        return ReferralStorage.hasInvitePromoCode();
    }

    public String getSelectedPromoCode() {
        return ReferralStorage.getPromoCode();
    }


    public String getPartnerCode() {
        return ReferralUtils.getRefCodeFromUsers();
    }

    public  void setReferralCode(String code) {
        ReferralStorage.saveRefCodeForSharing(code);
    }

    /**
     * Returns the stored link type, not the value that setReferralCode or applyDefaultReferral
     * write for sharing.
     */
    public  String getReferralCode() {
        return ReferralStorage.getLinkType();
    }

    public  void applyDefaultReferral() {
        ReferralStorage.saveRefCodeForSharing(ReferralUtils.getSharingRefCode());
    }

    /**
     * Returns the invite promo code, the value that setPartnerCode and applyPartnerCode write.
     */
    public  String getReferralRaw() {
        return ReferralStorage.getInvitePromoCode();
    }

    /**
     * An empty code from users leaves any stored invite code in place instead of overwriting it.
     */
    public  void applyPartnerCode() {
        String rawCode = ReferralUtils.getRefCodeFromUsers();
        if (!TextUtils.isEmpty(rawCode)) {
            ReferralStorage.setInvitePromoCode(rawCode);
        }
    }

    /**
     * With no active order the key is "", so every order-less call passes the same key.
     */
    public  void saveLastCode() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : "";

        orderCodes.saveLastCode(orderId);
    }

    /**
     * Runs reset first, then clears the selected promo code that reset keeps.
     */
    public  void resetAll() {
        PromotionRepository manager = PromotionRepository.getInstance();
        manager.reset();
        manager.clearSelectedPromo();
    }

    /**
     * Removes every stored code whose kind is not "promo", matching storage entries by their Gson
     * serialization, so only codes of kind "promo" remain.
     */
    public  void saveReferralCodes() {
        List<PromoCode> codes = getPromoCodes();

        for (PromoCode code : codes) {
            if (code != null && !code.getKind().equals("promo")) {
                ReferralStorage.removePromoCode(code.toGson(new Gson()));
            }
        }
    }

    public  String getAppLink() {
        return PromoAnalytics.appLink;
    }

    /**
     * Drops the compare-taxi link singleton, the stored link type and the saved destination.
     */
    public  void reset() {
        CompareTaxiLink.destroy();
        ReferralStorage.clearLinkType();
        OrderController.getInstance().setSavedDestination(null);
    }

    /**
     * The first case-insensitive match wins. Null or empty entries are skipped, and null is
     * returned for a null or empty code or when nothing matches.
     */
    public  PromoCode findPromoCode(String code) {
        if (code != null && !code.isEmpty()) {
            List<PromoCode> codes = getPromoCodes();
            if (codes != null && !codes.isEmpty()) {
                for (PromoCode pc : codes) {
                    if (pc != null && !pc.isEmpty() && pc.getCode() != null && pc.getCode().equalsIgnoreCase(code)) {
                        return pc;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Nothing is fetched until the Single is subscribed. The value emitted is the raw response
     * list; the converted PromoCodes are only stored.
     */
    public  Single requestPromoCodes(int orderId) {
        return Single.fromCallable(() -> loadPromotions(orderId))
                .map(items -> processCodeResponses((List) items));
    }

    public  PartnerLink getPartnerLink() {
        return PartnerLink.getInstance();
    }

    /**
     * Null or empty codes are ignored. Duplicates are detected with List.contains, so
     * PromoCode.equals decides what counts as already stored.
     */
    public  void savePromoCode(PromoCode promoCode) {

        if (promoCode != null && !promoCode.isEmpty()) {
            List<PromoCode> codes = getPromoCodes();
            String codeJson = promoCode.toGson(new Gson());

            if (codeJson != null && !codeJson.isEmpty() && !codes.contains(promoCode)) {
                ReferralStorage.addPromoCode(codeJson);
            }
        }
    }

    public  CompareTaxiLink getCompareTaxiLink() {
        return CompareTaxiLink.getInstance();
    }

    public  String getReferralStatus() {
        return promotionStore.getReferralStatus();
    }

    public  boolean isReferralEnabled() {
        return ReferralConfig.isLinksSharingEnabled();
    }

    public  boolean isCompareLinkInitialized() {
        return CompareTaxiLink.isInitialized();
    }

    public  boolean isPartnerLinkInitialized() {
        return PartnerLink.isInitialized();
    }

    public  boolean isDriverFrameLinkShown() {
        return ReferralConfig.isDriverFrameLinkShown();
    }

    public  String getPromoHint() {
        return ReferralConfig.getShareMessage();
    }

    /**
     * Without a shared code suffix the text is "", rather than a message built from null.
     */
    public  String getShareText() {
        String code = getSharedRefCodeSuffix();
        return code != null ? ReferralConfig.getShareText(code) : "";
    }

    public  boolean hasReferralCode() {
        return ReferralStorage.isRefWasShown();
    }

    public  boolean isPromoAllowed() {
        return ReferralStorage.hasPromoCode();
    }

    /**
     * && binds tighter than ||, so this is canSharePromo || (canUseReferral &&
     * !partnerLinkActive). Example: promo allowed gives true whatever the partner link is; only
     * referral allowed, with a partner code used, gives false; no current client gives false.
     */
    public  boolean canUsePromotions() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        boolean canSharePromo = clientInfo != null && clientInfo.isCanUsePromoCodes();
        boolean canUseReferral = clientInfo != null && clientInfo.isCanUseReferralCodes();
        boolean partnerLinkActive = getInstance().isLinkedPartner();
        return canSharePromo || canUseReferral && !partnerLinkActive;
    }

    public  boolean isReferralAllowed() {
        return ReferralStorage.hasRefCodeForSharing();
    }

    public  double getPromoBonus() {
        return ReferralConfig.getBonusSum();
    }

    public  String getDriverFrameLink() {
        String driverLink = ReferralConfig.getDriverFrameLink();
        return driverLink != null && !driverLink.isEmpty() ? driverLink : "";
    }

    /**
     * With a selected client, both the config flag and the client's referral permission must hold,
     * and a null current client gives false. Without a selected client, the config flag alone
     * decides.
     */
    public  boolean isReferralUsable() {
        boolean referralEnabled = ReferralConfig.isReferralSystemEnabled();
        if (ClientInfoRepository.getInstance().hasSelectedClient()) {
            return referralEnabled &&
                    ClientInfoRepository.getInstance().getCurrentClient() != null &&
                    ClientInfoRepository.getInstance().getCurrentClient().isCanUseReferralCodes();
        }

        return referralEnabled;
    }

    public  String getSharedRefCodeSuffix() {
        return ReferralStorage.getSharedRefCodeSuffix();
    }

    public  boolean shouldShowRateAppDialog() {
        return ReferralStorage.shouldShowRateAppDialog();
    }

    public  String getPromoMessage() {
        return ReferralConfig.getFormattedBonusSum();
    }

    public  void handleDeepLink(Intent intent) {
        // The opened-from-link flag is reset on every call, before the intent check, so a null or
        // non-VIEW intent leaves it false.
        ReferralStorage.setRefAppOpenedFromLink(false);
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            promotionStore.handleIntent(intent);
        }
    }

    /**
     * Derives the order key the same way saveLastCode does, so both pass the same key for the
     * active order.
     */
    public  boolean shouldShowSharing() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : "";

        return orderCodes.shouldShow(orderId);
    }

    /**
     * Nothing is cached: every call parses the current stored set with a new Gson instance.
     */
    public  List getPromoCodes() {
        Set rawPromoCodes = ReferralStorage.getPromoCodes();
        Gson gson = new Gson();
        return codeListParser.parseCodes(rawPromoCodes, gson);
    }
    /** The referral program is switched on for this company (use_referral_system). */
    public boolean isReferralProgramEnabled() {
        // Unlike isReferralUsable, this ignores the current client's permission.
        return ReferralConfig.isReferralSystemEnabled();
    }

    /** A referral bonus is paid at all: the configured referral bonus sum is positive. */
    public boolean isReferralBonusEnabled() {
        // A zero or negative sum gives false.
        return ReferralConfig.getBonusSum() > 0;
    }

    /**
     * The current client has already used someone's referral code, so its one-time referral bonus
     * has been earned; false without a selected client.
     */
    public boolean isReferralBonusReceived() {
        // Same check as isLinkedPartner, which canUsePromotions uses to deny referral-only access.
        return ReferralUtils.isRefCodeFromUsersUsed();
    }
}
