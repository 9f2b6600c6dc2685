/*
 * Static setters that write straight into TariffsPresenter's fields. Because that class is in
 * another package, those fields must be public. Each value is stored as given, null included, and
 * each setter touches only its own field, so the order of the calls does not matter. The class is
 * abstract with only static members, so it cannot be instantiated directly.
 */
package tariffs;

import analytics.AnalyticsTracker;
import app.company.TaxiCompanyRepository;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenter;

/**
 * Sets the injected fields of TariffsPresenter; the app graph calls one setter a field.
 */
public abstract class TariffsPresenterInjector {

    public static void injectGarlaVexProvider(TariffsPresenter instance, GarlaVexManager value) {
        instance.garlaVexProvider = value;
    }

    public static void injectTaxiCompanyProvider(TariffsPresenter instance, TaxiCompanyRepository value) {
        instance.taxiCompanyProvider = value;
    }

    public static void injectAnalyticsProvider(TariffsPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectLoggingProvider(TariffsPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }
}
