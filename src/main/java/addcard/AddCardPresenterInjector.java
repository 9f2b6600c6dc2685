/*
 * Fills the add-card presenter's logging, analytics and payment fields from outside, one static
 * call per field. Nothing is checked, so a null is stored as given and an unset field stays null.
 */
package addcard;

import analytics.AnalyticsTracker;
import app.log.AppLogger;
import appstate.PaymentManager;
import com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl;

/**
 * Sets the injected fields of AddCardPresenterImpl; the app graph calls one setter a field.
 */
public abstract class AddCardPresenterInjector {

    public static void injectLoggingProvider(AddCardPresenterImpl instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectAnalyticsProvider(AddCardPresenterImpl instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectPaymentProvider(AddCardPresenterImpl instance, PaymentManager value) {
        instance.paymentProvider = value;
    }
}
