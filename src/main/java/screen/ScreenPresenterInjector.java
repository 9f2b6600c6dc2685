/*
 * Static setters that assign AgreementPresenterImpl's fields directly. Because that class is in
 * another package, those fields must be public. Each value is stored as given, with no null
 * checks. The class is abstract and has only static members, so it cannot be instantiated
 * directly.
 */
package screen;

import analytics.AnalyticsTracker;
import app.agreement.AgreementPresenterImpl;
import app.log.AppLogger;
import app.order.OrderController;

/**
 * Sets the injected fields of AgreementPresenterImpl; the app graph calls one setter a field.
 */
public abstract class ScreenPresenterInjector {

    public static void injectAnalyticsProvider(AgreementPresenterImpl instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectLoggingProvider(AgreementPresenterImpl instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectOrderProvider(AgreementPresenterImpl instance, OrderController value) {
        instance.orderProvider = value;
    }
}
