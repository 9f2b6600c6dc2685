/*
 * Ten static setters each write one collaborator into a field of UserInfoPresenter and do nothing
 * else: no null check, no return value, no check that the field was already set. Every setter
 * touches a different field, so they can run in any order, and a null argument just leaves that
 * field null. Several field names differ from the type they hold, so go by the parameter type when
 * wiring one up.
 */
package userinfo;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import app.promotion.PromotionRepository;
import app.startup.SessionDataLoader;
import appstate.PaymentManager;
import auth.AuthProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter;
import push.PushMessageHandler;

/**
 * Sets the injected fields of UserInfoPresenter; the app graph calls one setter a field.
 */
public abstract class UserInfoPresenterInjector {

    public static void injectAuthProvider(UserInfoPresenter instance, AuthProvider value) {
        instance.authProvider = value;
    }

    public static void injectClientProvider(UserInfoPresenter instance, ClientInfoRepository value) {
        instance.clientProvider = value;
    }

    public static void injectAnalyticsProvider(UserInfoPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectLoggingProvider(UserInfoPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectPaymentProvider(UserInfoPresenter instance, PaymentManager value) {
        instance.paymentProvider = value;
    }

    public static void injectPromotionProvider(UserInfoPresenter instance, PromotionRepository value) {
        instance.promotionProvider = value;
    }

    public static void injectPushProvider(UserInfoPresenter instance, PushMessageHandler value) {
        instance.pushProvider = value;
    }

    public static void injectGarlaVexProvider(UserInfoPresenter instance, GarlaVexManager value) {
        instance.garlaVexProvider = value;
    }

    /**
     * applicationProvider holds a SessionDataLoader, and clientProvider above holds a
     * ClientInfoRepository; the setter names follow the fields, not the types.
     */
    public static void injectApplicationProvider(UserInfoPresenter instance, SessionDataLoader value) {
        instance.applicationProvider = value;
    }

    public static void injectSavedAddressesProvider(UserInfoPresenter instance, SavedAddressesProvider value) {
        instance.savedAddressesProvider = value;
    }
}
