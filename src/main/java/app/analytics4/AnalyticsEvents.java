/*
 * Turns named user actions into AppMetrica events, where each public method either sends a fixed
 * event name or first builds a fresh map of event-specific properties. All of them funnel into
 * three private helpers: reportEvent, reportEventWithParams and reportError. Each helper does
 * nothing unless the shared SessionState says analytics is enabled. Events go out with the
 * session's values attached, either as the whole attribute map or merged into the caller's
 * properties, and each reported name is also written to the debug log. No state is kept here;
 * reporting only takes effect after AnalyticsInit.activate has enabled the session state.
 */
package app.analytics4;

import android.app.Activity;
import android.text.TextUtils;

import app.log.AppLogger;
import app.order.OrderController;
import app.session.SessionState;

import auth.AuthProvider;

import io.appmetrica.analytics.AppMetrica;

import java.util.HashMap;
import java.util.Map;

// Использовать этот класс для передачи аналитических событий.

public abstract class AnalyticsEvents {

    public static void logMenuNewsOpen() {
        reportEvent("Menu_News_Open");
    }

    public static void logMenuMyReferralCodeOpen() {
        reportEvent("Menu_My_Referral_Code_Open");
    }

    public static void logMenuFavoriteOpen() { reportEvent("Menu_Favorite_Open"); }

    public static void logMenuAboutCompanyOpen() {
        reportEvent("Menu_AboutCompany_Open");
    }

    public static void logMenuGuideOpen() {
        reportEvent("Menu_Guide_Open");
    }

    public static void logMenuCityVtmSelectionOpen() {
        reportEvent("Menu_CityVTMSelection_Open");
    }

    public static void logMenuBalanceInfoOpen() {
        reportEvent("Menu_BalanceInfo_Open");
    }

    public static void logMenuLanguageSelectionOpen() {
        reportEvent("Menu_LanguageSelection_Open");
    }

    public static void logMenuTariffsOpen() {
        reportEvent("Menu_Tariffs_Open");
    }

    public static void logMenuHistoryOpen() {
        reportEvent("Menu_History_Open");
    }

    public static void logBonusActiveDialog() {
        reportEvent("Bonus_Active_Dialog");
    }

    public static void logBonusActiveMain() {
        reportEvent("Bonus_Active_Main");
    }

    public static void logBonusActivePayments() {
        reportEvent("Bonus_Active_Payments");
    }

    public static void logOpenBonusMain() {
        reportEvent("Open_Bonus_Main");
    }

    public static void logOrderAborted() { reportEvent("OrderProcessing_Order_Aborted"); }

    public static void logOrderCanceled(String orderState) {
        Map<String, String> properties = new HashMap<>();
        properties.put("order_state", orderState);
        reportEventWithParams("OrderProcessing_Order_Canceled", properties);
    }

    /**
     * Flags arrive as ints rather than booleans and are sent as numbers; the five basic properties
     * always go out, while the promo and referral pairs are optional.
     */
    public static void logOrderCreate(int isTimeNow, int addressesCount, int requirementsCount, int isCrewGroupSet, int isCommentSet, int promoCodeUsed, String promoCodeValue, int referralCodeUsed, String referralCodeValue) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("is_time_now", isTimeNow);
        properties.put("addresses_count", addressesCount);
        properties.put("requirements_count", requirementsCount);
        properties.put("is_crew_group_set", isCrewGroupSet);
        properties.put("is_comment_set", isCommentSet);

        // Promo properties appear only when promoCodeUsed is non-zero: with promoCodeUsed 0 and
        // promoCodeValue "X", neither promo_code_used nor promo_code_value is sent, so a value
        // without its flag is dropped.
        if (promoCodeUsed != 0) {
            properties.put("promo_code_used", promoCodeUsed);
            properties.put("promo_code_value", promoCodeValue);
        }

        // Referral properties follow the same rule, keyed on referralCodeUsed.
        if (referralCodeUsed != 0) {
            properties.put("referral_code_used", referralCodeUsed);
            properties.put("referral_code_value", referralCodeValue);
        }

        // Computed at report time from the order controller and the signed-in user rather than
        // passed by the caller, so it reflects their state at the moment of the call.
        properties.put("friend_number_used", friendNumberUsed());
        reportEventWithParams("Order_Create", properties);
    }

    public static void logOrderRouteClicked() {
        reportEvent("Order_Route_Clicked");
    }

    /**
     * Carries the same payment fields as logPaymentCompletion plus the star rating.
     */
    public static void logOrderStarred(String VTM, double bank_card_sum, double bonus_sum, double cash_sum, boolean cashless, double cashless_sum, String city, boolean client_use_bonus, boolean client_use_card, String crew_group_name, int star_count) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("VTM", VTM);
        properties.put("bank_card_sum", bank_card_sum);
        properties.put("bonus_sum", bonus_sum);
        properties.put("cash_sum", cash_sum);
        properties.put("cashless", cashless);
        properties.put("cashless_sum", cashless_sum);
        properties.put("city", city);
        properties.put("client_use_bonus", client_use_bonus);
        properties.put("client_use_card", client_use_card);
        properties.put("crew_group_name", crew_group_name);
        properties.put("star_count", star_count);
        reportEventWithParams("OrderFinish_Order_Starred", properties);
    }

    public static void logOrderStateChanged(String orderState) {
        Map<String, String> properties = new HashMap<>();
        properties.put("order_state", orderState);
        reportEventWithParams("OrderProcessing_State_Changed", properties);
    }

    /**
     * The map is typed Map<String, Integer>, but reportEventWithParams takes a raw Map, so session
     * values of other types can still be merged into it at runtime.
     */
    public static void logPartnerFrameOpened(int groupId) { Map<String, Integer> properties = new HashMap<>();
        properties.put("groupId", groupId);
        reportEventWithParams("Partner_Frame_Opened", properties);
    }

    /**
     * Carries the same payment fields as logPaymentCompletion plus partner_type.
     */
    public static void logPartnerOrderFinished(String VTM, double bank_card_sum, double bonus_sum, double cash_sum, boolean cashless, double cashless_sum, String city, boolean client_use_bonus, boolean client_use_card, String crew_group_name, String partner_type) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("VTM", VTM);
        properties.put("bank_card_sum", bank_card_sum);
        properties.put("bonus_sum", bonus_sum);
        properties.put("cash_sum", cash_sum);
        properties.put("cashless", cashless);
        properties.put("cashless_sum", cashless_sum);
        properties.put("city", city);
        properties.put("client_use_bonus", client_use_bonus);
        properties.put("client_use_card", client_use_card);
        properties.put("crew_group_name", crew_group_name);
        properties.put("partner_type", partner_type);
        reportEventWithParams("Partner_Order_Finished", properties);
    }

    public static void logPartnerScreenOpened(int groupId) {
        Map<String, Integer> properties = new HashMap<>();
        properties.put("groupId", groupId);
        reportEventWithParams("Partner_Screen_Opened", properties);
    }

    public static void logPartnerSiteOpened(int groupId) {
        Map<String, Integer> properties = new HashMap<>();
        properties.put("groupId", groupId);
        reportEventWithParams("Partner_Site_Opened", properties);
    }

    /**
     * Base set of payment properties; parameter names map one-to-one to property keys, and the
     * values are sent exactly as passed.
     */
    public static void logPaymentCompletion(String VTM, double bank_card_sum, double bonus_sum, double cash_sum, boolean cashless, double cashless_sum, String city, boolean client_use_bonus, boolean client_use_card, String crew_group_name) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("VTM", VTM);
        properties.put("bank_card_sum", bank_card_sum);
        properties.put("bonus_sum", bonus_sum);
        properties.put("cash_sum", cash_sum);
        properties.put("cashless", cashless);
        properties.put("cashless_sum", cashless_sum);
        properties.put("city", city);
        properties.put("client_use_bonus", client_use_bonus);
        properties.put("client_use_card", client_use_card);
        properties.put("crew_group_name", crew_group_name);
        reportEventWithParams("Payment_Completion", properties);
    }

    public static void logPaymentConfirmationClicked() {
        reportEvent("Payment_Confirmation_Clicked");
    }

    public static void logPaymentDistributeShow() {
        reportEvent("Payment_Distribute_Show");
    }

    public static void logPaymentMethodChanged(boolean paymentMethodChanged, boolean paymentMethodHaveOrder) { Map<String, Object> properties = new HashMap<>();
        properties.put("payment_method_changed", paymentMethodChanged);
        properties.put("payment_method_have_order", paymentMethodHaveOrder);
        reportEventWithParams("OrderDetails_Payment_Method_Changed", properties);
    }

    public static void logPaymentMethodShow() {
        reportEvent("Payment_Method_Show");
    }

    public static void logPreScreenFavoriteClicked() {
        reportEvent("PreScreen_Favorite_Clicked");
    }

    public static void logPreScreenWhereClicked() {
        reportEvent("PreScreen_Where_Clicked");
    }

    public static void logRateAppDialog(String action) {
        Map<String, String> properties = new HashMap<>();
        properties.put("action", action);
        reportEventWithParams("Rate_App_Dialog", properties);
    }

    public static void logMyReferralCodeShow() {
        reportEvent("My_Referral_Code_Show");
    }

    public static void logAccelerateOrderClicked() {
        reportEvent("Accelerate_Order_Clicked");
    }

    public static void logShareReferralCode(String action) {
        Map<String, String> properties = new HashMap<>();
        properties.put("action", action);
        reportEventWithParams("Share_Referral_Code", properties);
    }

    public static void logAddDriverToBlackList() {
        reportEvent("Add_Driver_To_Black_List");
    }

    /**
     * Before analytics is enabled the call is dropped silently, with nothing queued for later.
     */
    public static void reportAppOpen(Activity activity) {
        if (SessionState.getInstance().isEnabled()) {
            AppMetrica.reportAppOpen(activity);
        }
    }

    public static void logAddDriverToFavoriteList() {
        reportEvent("Add_Driver_To_Favorite_List");
    }

    /**
     * Errors are sent without the session values that events carry, and only the message, not the
     * throwable, reaches the debug log.
     */
    private static void reportError(String message, Throwable error) {
        if (SessionState.getInstance().isEnabled()) {
            AppMetrica.reportError(message, error);

            // The empty check guards only the log line; AppMetrica has already received the call
            // with whatever message was given.
            if (!TextUtils.isEmpty(message)) {
                AppLogger.getInstance().debug(AnalyticsEvents.class, message);
            }
        }
    }

    public static void logAddFavoriteAddress() {
        reportEvent("Add_Favorite_Address");
    }

    /**
     * The session values serve as the event's whole attribute map, so parameterless events still
     * carry the session context.
     */
    private static void reportEvent(String eventName) {
        if (SessionState.getInstance().isEnabled()) {
            AppMetrica.reportEvent(eventName, SessionState.getInstance().getValues());

            if (!TextUtils.isEmpty(eventName)) {
                AppLogger.getInstance().debug(AnalyticsEvents.class, eventName);
            }
        }
    }

    public static void logAddStopClicked() {
        reportEvent("Add_Stop_Clicked");
    }

    /**
     * Takes a raw Map so that String, Integer and Object maps can all be passed. The map is
     * mutated in place, which is why every caller builds a new HashMap for each call.
     */
    private static void reportEventWithParams(String eventName, Map attributes) {
        if (SessionState.getInstance().isEnabled()) {
            //noinspection unchecked
            attributes.putAll(SessionState.getInstance().getValues());
            AppMetrica.reportEvent(eventName, attributes);

            // Every name passed in from this class is a non-empty literal, so in practice the log
            // line is written for each reported event.
            if (!TextUtils.isEmpty(eventName)) {
                AppLogger.getInstance().debug(AnalyticsEvents.class, eventName);
            }
        }
    }

    public static void logAddressSearchMapOpen() {
        reportEvent("AddressSearch_Map_Open");
    }

    public static void logRequirementsChanged() {
        reportEvent("OrderDetails_Requirements_Changed");
    }

    public static void logArrivalMarkerClicked() {
        reportEvent("Arrival_Marker_Clicked");
    }

    /**
     * The address kind is sent under the key type, not address_type.
     */
    public static void logAddressDestination(String address_type, String obtained_from) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", address_type);
        properties.put("obtained_from", obtained_from);
        reportEventWithParams("Address_Destination", properties);
    }

    public static void logClientIsComingClicked() {
        reportEvent("Client_Is_Coming_Clicked");
    }

    /**
     * Uses the same type and obtained_from keys as logAddressDestination, plus whether an entrance
     * was set.
     */
    public static void logAddressSource(String address_type, String obtained_from, boolean entrance_set) { Map<String, Object> properties = new HashMap<>();
        properties.put("type", address_type);
        properties.put("obtained_from", obtained_from);
        properties.put("entrance_set", entrance_set);
        reportEventWithParams("Address_Source", properties);
    }

    public static void logCrewAutoselect() {
        reportEvent("CrewSelection_Crew_Autoselect");
    }

    public static void logSetCrewClicked(String action) {
        Map<String, String> properties = new HashMap<>();
        properties.put("action", action);
        reportEventWithParams("Set_Crew_Clicked", properties);
    }

    public static void logCrewGroupOpened() {
        reportEvent("Crew_group_opened");
    }

    /**
     * VTM and city are sent as event properties here; if the session values hold the same keys,
     * the merge order in reportEventWithParams lets the session copy win.
     */
    public static void logAppStart(String VTM, String city) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("VTM", VTM);
        properties.put("city", city);
        reportEventWithParams("App_Start", properties);
    }

    public static void logCrewGroupSelected(boolean crewGroupChanged, String crewGroupName) { Map<String, Object> properties = new HashMap<>();
        properties.put("crew_group_changed", crewGroupChanged);
        properties.put("crew_group_name", crewGroupName);
        reportEventWithParams("Crew_group_selected", properties);
    }

    public static void logStopMarkerClicked() {
        reportEvent("Stop_Marker_Clicked");
    }

    public static void logCrewSelect() {
        reportEvent("CrewSelection_Crew_Select");
    }

    public static void logStopAddAddressClicked() {
        reportEvent("Stop_Screen_Add_Address_Clicked");
    }

    public static void logCrewSelectInList() {
        reportEvent("CrewSelection_Crew_Select_InList");
    }

    public static void logStopDoneClicked() {
        reportEvent("Stop_Screen_Done_Btn_Clicked");
    }

    public static void logDeleteStopClicked() {
        reportEvent("Delete_Stop_Clicked");
    }

    public static void logStopScreenEntered() {
        reportEvent("Stop_Screen_Entered");
    }

    public static void logDepartureMarkerClicked() {
        reportEvent("Departure_Marker_Clicked");
    }

    public static void logStopAddressMoved() {
        reportEvent("Stop_Screen_Address_Moved");
    }

    public static void logDiscountShow() {
        reportEvent("Discount_Show");
    }

    public static void logStopRemoveClicked() {
        reportEvent("Stop_Screen_Remove_Btn_Clicked");
    }

    /**
     * Goes through reportError, so it uses AppMetrica's error API under the fixed message
     * App_Error rather than a regular event, and the session values are not attached.
     */
    public static void logAppError(Throwable error) {
        reportError("App_Error", error);
    }

    public static void logStopsChanged() {
        reportEvent("OrderDetails_Stops_Changed");
    }

    public static void logFavoriteAddressClicked() {
        reportEvent("Favorite_Address_Clicked");
    }

    public static void logTimeChanged() {
        reportEvent("OrderDetails_Time_Changed");
    }

    /**
     * Returns 1 when the order's dial-to phone differs from the signed-in user's phone, ignoring
     * case, and 0 otherwise. Dial phone A with own phone B gives 1, equal numbers give 0, and an
     * empty or null value on either side also gives 0.
     */
    private static int friendNumberUsed() {
        String dialingPhone = OrderController.getInstance().getPhoneToDial();
        String yourPhone = AuthProvider.getInstance().getPhoneNumber();
        return !TextUtils.isEmpty(dialingPhone) && !TextUtils.isEmpty(yourPhone) && !dialingPhone.equalsIgnoreCase(yourPhone) ? 1 : 0;
    }
}
