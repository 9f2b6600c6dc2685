/*
 * Static field setters for PinPresenter's seven dependencies: logging, session data loading, push
 * handling, auth, payments, client info and analytics. Each one writes a public field of a
 * presenter in another package. The presenter must already exist, and no value is checked for
 * null.
 */
package pin;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.pin.PinPresenter;
import app.startup.SessionDataLoader;
import appstate.PaymentManager;
import auth.AuthProvider;
import push.PushMessageHandler;

/**
 * Sets the injected fields of PinPresenter; the app graph calls one setter a field.
 */
public abstract class PinPresenterInjector {

    public static void injectLoggingProvider(PinPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectApplicationProvider(PinPresenter instance, SessionDataLoader value) {
        // The SessionDataLoader is stored in the field named applicationProvider.
        instance.applicationProvider = value;
    }

    public static void injectPushProvider(PinPresenter instance, PushMessageHandler value) {
        instance.pushProvider = value;
    }

    public static void injectAuthProvider(PinPresenter instance, AuthProvider value) {
        instance.authProvider = value;
    }

    public static void injectPaymentProvider(PinPresenter instance, PaymentManager value) {
        instance.paymentProvider = value;
    }

    public static void injectClientProvider(PinPresenter instance, ClientInfoRepository value) {
        // The ClientInfoRepository is stored in the field named clientProvider.
        instance.clientProvider = value;
    }

    public static void injectAnalyticsProvider(PinPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }
}
