/*
 * Sends fixed-name app events through the Facebook AppEventsLogger. init must run first: it
 * creates the logger only when the facebook_app_id string is non-empty and the SDK is already
 * initialized. Every log call is silently dropped until then.
 */
package app.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import com.facebook.FacebookSdk;

import com.facebook.appevents.AppEventsLogger;

public abstract class AnalyticsEvents {

    /**
     * Stays null when init skipped creating it, which turns every log call into a no-op.
     */
    private static AppEventsLogger tracker;

    public static void init() {
        if (TextUtils.isEmpty(TaxophoneApplication.instance().getString(R.string.facebook_app_id))) {
            return;
        }
        if (FacebookSdk.isInitialized()) {
            tracker = AppEventsLogger.newLogger(TaxophoneApplication.instance());
        }
    }

    public static void logAppStart() {
        logEvent("App_Start");
    }

    public static void logAddCard() {
        logEvent("Add_card");
    }

    public static void logAddGooglePay() {
        logEvent("Add_GooglePay");
    }

    public static void logOrderCancelled() {
        logEvent("Order_cancelled");
    }

    public static void logOrderFinished() {
        logEvent("Order_Finished");
    }

    public static void logPromoCodeCompleted() {
        logEvent("Add_code_promo_complite");
    }

    public static void logReferralCodeCompleted() {
        logEvent("Add_code_ref_complite");
    }

    public static void logRegistrationCompleted() {
        logEvent("Registration_completed");
    }

    public static void logOrderCreated() {
        logEvent("Order_Create");
    }

    /**
     * The state is sent as the order_state parameter of the event.
     */
    public static void logOrderStateChanged(String state) {
        Bundle bundle = new Bundle();
        bundle.putString("order_state", state);
        logEventWithBundle("OrderProcessing_State_Changed", bundle);
    }

    /**
     * Both checks run on every call, so an event is dropped if the SDK is not initialized at that
     * moment, even after init.
     */
    private static void logEvent(String event) {
        if (FacebookSdk.isInitialized()) {
            if (tracker != null) {
                tracker.logEvent(event);
            }
        }
    }

    private static void logEventWithBundle(String event, Bundle bundle) {
        if (FacebookSdk.isInitialized()) {
            if (tracker != null) {
                tracker.logEvent(event, bundle);
            }
        }
    }
}
