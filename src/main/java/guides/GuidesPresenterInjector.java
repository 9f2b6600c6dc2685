/*
 * Static setters for GuidesPresenter's three injected fields. Each writes the value given, null
 * included, over any earlier one, and none checks that the others were called.
 */
package guides;

import analytics.AnalyticsTracker;
import app.cache.CacheManager;
import app.log.AppLogger;
import com.zenrenix.taxophone.ui.guides.GuidesPresenter;

/**
 * Sets the injected fields of GuidesPresenter; the app graph calls one setter a field.
 */
public abstract class GuidesPresenterInjector {

    public static void injectGuidesProvider(GuidesPresenter instance, CacheManager value) {
        // GuidesPresenter is in another package, so these fields must be public.
        instance.guidesProvider = value;
    }

    public static void injectAnalyticsProvider(GuidesPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectLoggingProvider(GuidesPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }
}
