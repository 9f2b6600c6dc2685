/*
 * Static setters that fill ChatLinksPresenter's six injected fields one at a time. Each writes the
 * value it is given, null included, over any earlier one. None checks that the others were called,
 * so the presenter is complete only after all six have run.
 */
package feedback;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import auth.AuthProvider;
import ui.feedbacks.screen.ChatLinksPresenter;

/**
 * Sets the injected fields of ChatLinksPresenter; the app graph calls one setter a field.
 */
public abstract class FeedbackScreenInjector {

    public static void injectGarlaVexProvider(ChatLinksPresenter instance, GarlaVexManager value) {
        // ChatLinksPresenter sits in another package, so its fields must stay public for these
        // writes to compile.
        instance.garlaVexProvider = value;
    }

    public static void injectTaxiCompanyProvider(ChatLinksPresenter instance, TaxiCompanyRepository value) {
        instance.taxiCompanyProvider = value;
    }

    public static void injectAnalyticsProvider(ChatLinksPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectClientInfoProvider(ChatLinksPresenter instance, ClientInfoRepository value) {
        instance.clientInfoProvider = value;
    }

    public static void injectLoggingProvider(ChatLinksPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectAuthProvider(ChatLinksPresenter instance, AuthProvider value) {
        instance.authProvider = value;
    }
}
