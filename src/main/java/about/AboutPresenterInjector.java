/*
 * Fills the about screen presenter's dependency fields from outside: each static method writes one
 * value into one field of the given instance and returns. No state is kept and nothing is checked,
 * so a null value is stored as given. The calls may run in any order, and a field whose setter has
 * not run yet is still null when the presenter reads it.
 */
package about;

import analytics.AnalyticsTracker;
import app.cache.CacheManager;
import app.company.TaxiCompanyRepository;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import app.session2.NetworkStatusHandler;
import com.zenrenix.taxophone.ui.about.AboutPresenterImpl;

/**
 * Sets the injected fields of AboutPresenterImpl; the app graph calls one setter a field.
 */
public abstract class AboutPresenterInjector {

    public static void injectGarlaVexProvider(AboutPresenterImpl instance, GarlaVexManager value) {
        instance.garlaVexProvider = value;
    }

    public static void injectTaxiCompanyProvider(AboutPresenterImpl instance, TaxiCompanyRepository value) {
        instance.taxiCompanyProvider = value;
    }

    public static void injectGuidesProvider(AboutPresenterImpl instance, CacheManager value) {
        instance.guidesProvider = value;
    }

    public static void injectLoggingProvider(AboutPresenterImpl instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectAnalyticsProvider(AboutPresenterImpl instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectConnectivityProvider(AboutPresenterImpl instance, NetworkStatusHandler value) {
        instance.connectivityProvider = value;
    }
}
