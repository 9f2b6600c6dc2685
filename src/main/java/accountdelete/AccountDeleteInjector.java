/*
 * Fills the account deletion interactor's dependency fields from outside, one static call per
 * field, with no state and no checks. A null value is stored as given, and a field not yet set
 * stays null. The interactor reaches auth, client info, session data, payments, promotions, saved
 * addresses, push, analytics and logging only through the fields these calls fill.
 */
package accountdelete;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.promotion.PromotionRepository;
import app.startup.SessionDataLoader;
import appstate.PaymentManager;
import auth.AuthProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor;
import push.PushMessageHandler;

/**
 * Sets the injected fields of AccountDeleteInteractor; the app graph calls one setter a field.
 */
public abstract class AccountDeleteInjector {

    /**
     * Each call touches only its own field, so the order does not matter, and a second call for
     * the same field replaces the earlier value.
     */
    public static void injectAnalyticsProvider(AccountDeleteInteractor instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectAuthProvider(AccountDeleteInteractor instance, AuthProvider value) {
        instance.authProvider = value;
    }

    public static void injectLoggingProvider(AccountDeleteInteractor instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectClientProvider(AccountDeleteInteractor instance, ClientInfoRepository value) {
        instance.clientProvider = value;
    }

    public static void injectApplicationProvider(AccountDeleteInteractor instance, SessionDataLoader value) {
        instance.applicationProvider = value;
    }

    public static void injectPaymentProvider(AccountDeleteInteractor instance, PaymentManager value) {
        instance.paymentProvider = value;
    }

    public static void injectPromotionProvider(AccountDeleteInteractor instance, PromotionRepository value) {
        instance.promotionProvider = value;
    }

    public static void injectSavedAddressesProvider(AccountDeleteInteractor instance, SavedAddressesProvider value) {
        instance.savedAddressesProvider = value;
    }

    public static void injectPushProvider(AccountDeleteInteractor instance, PushMessageHandler value) {
        instance.pushProvider = value;
    }
}
