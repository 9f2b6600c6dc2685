/*
 * All analytics calls go through one lazily made instance bound to the application context. Named
 * methods build a Bundle of at most one parameter through the private log helpers and pass it to
 * logEvent, which hands it to Firebase. User properties and the user id are set on Firebase
 * directly. The only state kept here is the pending crew selection source: setCrewSelectSource
 * sets it, trackCrewSelected consumes it, and the end of a session clears it.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Singleton facade over Firebase Analytics: the app's events, screen views and user properties.
 * Each named event method logs one event (its name in snake case) with no parameters unless stated.
 */
public class AnalyticsTracker {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;

    private final FirebaseAnalytics firebaseAnalytics;
    /** Where the crew was picked from; sent with the next crew selection event. */
    private String crewSelectSource;

    /**
     * Package-private, so other code goes through getInstance.
     */
    AnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized, so two threads calling first at once cannot make two instances.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker(TaxophoneApplication.instance());
        }
        return instance;
    }

    public void logEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void logEventWithBundle(String eventName, Bundle params) {
        logEvent(eventName, params);
    }

    /** A screen view: the screen name and the class that shows it are added to the params. */
    public void logCurrentScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        // A non-null params bundle is changed in place: the caller's own Bundle gains the screen
        // name and class keys.
        Bundle bundle = params != null ? params : new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // Only the simple name is sent, so two classes of the same name in different packages
        // report alike.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass.getSimpleName());
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void logScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        logCurrentScreen(context, screenName, screenClass, params);
    }

    /**
     * The three helpers differ only in parameter type, and each makes a fresh Bundle, so no
     * parameters carry over between events.
     */
    private void log(String eventName) {
        logEvent(eventName, new Bundle());
    }

    private void log(String eventName, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        logEvent(eventName, bundle);
    }

    private void log(String eventName, String key, double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble(key, value);
        logEvent(eventName, bundle);
    }

    /** City and VTM chosen at data load: kept as user properties, so every later event carries them. */
    public void logCustomEvent(String cityName, String vtmName) {
        // Each call overwrites both properties; a null name clears that property in Firebase.
        firebaseAnalytics.setUserProperty("city", cityName);
        firebaseAnalytics.setUserProperty("vtm", vtmName);
    }

    public void setHasBankCard(int cardCount) {
        // Stored as text: 0 cards gives "false", 2 cards gives "true", and a negative count also
        // gives "false".
        firebaseAnalytics.setUserProperty("has_bank_card", String.valueOf(cardCount > 0));
    }

    public void setAnalyticsEnabled(boolean enabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void setCrashReportingEnabled(boolean enabled) {
        // Crash collection is switched on Crashlytics separately, so turning analytics off leaves
        // crash collection as it was.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    /** Forgets this device's analytics id and user properties (a new user signed in). */
    public void clearAnalytics() {
        // Also runs clearSession, so the user id and the pending crew source are cleared as well.
        firebaseAnalytics.resetAnalyticsData();
        clearSession();
    }

    /** Ends the signed-in user's session: events are no longer tied to the user id. */
    public void clearSession() {
        firebaseAnalytics.setUserId(null);
        // A source set in one session is not sent with a crew selection in the next.
        crewSelectSource = null;
    }

    public void resetSessionAndLog() {
        // Cleared before logging, so session_reset goes out without the old user id.
        clearSession();
        log("session_reset");
    }

    /** Firebase Analytics uploads batched events on its own schedule: there is nothing to push. */
    public void flush() {
    }

    public void flushPendingEvents() {
        flush();
    }

    public void setCrewSelectSource(String source) {
        crewSelectSource = source;
    }

    /** Sends the source set before (if any) and forgets it. */
    public void trackCrewSelected() {
        // Without a prior setCrewSelectSource, or after one selection has already consumed it, the
        // source sent is "unknown".
        log("crew_selected", "source", crewSelectSource != null ? crewSelectSource : "unknown");
        crewSelectSource = null;
    }

    public void saveLastPrice(double price) {
        // Stored as text through String.valueOf: a price of 250 becomes "250.0".
        firebaseAnalytics.setUserProperty("last_price", String.valueOf(price));
    }

    public void trackTotalSum(double totalSum) {
        // The total goes under Firebase's standard value parameter as a double.
        log("order_total_sum", FirebaseAnalytics.Param.VALUE, totalSum);
    }

    public void trackRating(int rating) {
        // An int argument picks the double overload of log, so a rating of 4 is sent as the double
        // 4.0; the crew type id methods below do the same.
        log("order_rating", "rating", rating);
    }

    public void trackPartnerSite(int crewTypeId) {
        log("partner_site_open", "crew_group_id", crewTypeId);
    }

    public void logPreferenceValue(int crewTypeId) {
        log("preference_value", "crew_group_id", crewTypeId);
    }

    public void logRating(int crewTypeId) {
        log("rating_shown", "crew_group_id", crewTypeId);
    }

    public void logSpeedValue(int crewTypeId) {
        log("speed_value", "crew_group_id", crewTypeId);
    }

    public void logRateDialogAction(String action) {
        log("rate_dialog_action", "action", action);
    }

    public void logScreenName(String screenName) {
        // Sent as an ordinary event with the screen name parameter, not as a Firebase screen view;
        // logCurrentScreen makes those.
        log("screen_name", FirebaseAnalytics.Param.SCREEN_NAME, screenName);
    }

    public void logUserId(String action) {
        log("user_action", "action", action);
    }

    /**
     * Firebase limits event names in length and allowed characters, so a new name here must keep
     * to those rules.
     */
    public void logAppInit() { log("app_init"); }
    public void logLaunch() { log("launch"); }
    public void logLaunchEvent() { log("launch_event"); }
    public void logExitEvent() { log("exit_event"); }
    public void logSessionEnd() { log("session_end"); }
    public void logStateSaved() { log("state_saved"); }
    public void logStateRestored() { log("state_restored"); }
    public void logRegistrationStart() { log("registration_start"); }
    public void logAuthEvent() { log("auth_event"); }
    public void logSupportEvent() { log("support_event"); }
    public void logErrorEvent() { log("error_event"); }
    public void logSettingsEvent() { log("settings_event"); }
    public void logSwitchEvent() { log("switch_event"); }
    public void logConnectionEvent() { log("connection_event"); }
    public void logNavigationEvent() { log("navigation_event"); }
    public void logNotificationEvent() { log("notification_event"); }
    public void logLocationEvent() { log("location_event"); }
    public void logMapEvent() { log("map_event"); }
    public void logChatEvent() { log("chat_event"); }
    public void logHistoryEvent() { log("history_event"); }
    public void logDriverEvent() { log("driver_event"); }
    public void logDriverArrived() { log("driver_arrived"); }
    public void logPageView() { log("page_view"); }
    public void logMenuSectionOpened() { log("menu_section_opened"); }
    public void logNewsOpened() { log("news_opened"); }
    public void logTariffsOpened() { log("tariffs_opened"); }
    public void logTariffEvent() { log("tariff_event"); }
    public void logTariffChangeEvent() { log("tariff_change"); }
    public void logAddressSearch() { log("address_search"); }
    public void logStopAdded() { log("stop_added"); }
    public void logTripStart() { log("trip_start"); }
    public void logTripSummary() { log("trip_summary"); }
    public void logStatusUpdate() { log("status_update"); }
    public void logOrderCreated() { log("order_created"); }
    public void logOrderAccepted() { log("order_accepted"); }
    public void logOrderStateChanged() { log("order_state_changed"); }
    public void logOrderCancelled() { log("order_cancelled"); }
    public void logOrderFinished() { log("order_finished"); }
    public void logOrderCompletionShown() { log("order_completion_shown"); }
    public void logFirstOrder() { log("first_order"); }
    public void logPromoCodeOrder() { log("promo_code_order"); }
    public void logGooglePayOrder() { log("google_pay_order"); }
    /**
     * Uses Firebase's predefined purchase event name instead of a custom one, still with no
     * parameters.
     */
    public void logPurchase() { log(FirebaseAnalytics.Event.PURCHASE); }
    public void logConversion() { log("conversion"); }
    public void logPaymentStarted() { log("payment_started"); }
    public void logPaymentConfirmed() { log("payment_confirmed"); }
    public void logPaymentSuccess() { log("payment_success"); }
    public void logPaymentOptionsShown() { log("payment_options_shown"); }
    public void logCardAdded() { log("card_added"); }
    public void logBalanceCheck() { log("balance_check"); }
    public void logBalanceUpdate() { log("balance_update"); }
    public void logBonusDialogAccepted() { log("bonus_dialog_accepted"); }
    public void logSharingShown() { log("sharing_shown"); }
    public void trackAddStop() { log("add_stop"); }
    public void trackAddressesEdited() { log("addresses_edited"); }
    public void trackBlackListAdd() { log("black_list_add"); }
    public void trackFavoriteAdd() { log("favorite_add"); }
    public void trackFinishButtonClick() { log("finish_button_click"); }
    public void trackMapSearch() { log("map_search"); }
}
