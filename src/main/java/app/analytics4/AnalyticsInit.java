/*
 * Starts AppMetrica and turns on the SessionState flag that AnalyticsEvents checks before
 * reporting anything; it also lets callers store city and VTM names in that session state.
 */
package app.analytics4;

import android.app.Application;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.log.AppLogger;
import app.session.SessionState;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public abstract class AnalyticsInit {

    /**
     * Session state is reset first. If the API key resource is empty, or any step throws,
     * setEnabled(true) is never reached and the exception is only logged, so every later report is
     * dropped. Location tracking is off, SDK logs are on, and activity auto-tracking is registered
     * on the application.
     */
    public static void activate() {

        try {
            SessionState.getInstance().reset();

            final String apiKey = TaxophoneApplication.instance().getString(R.string.yandex_metrika_api_key);

            if (!apiKey.isEmpty()) {

                AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(apiKey).withLocationTracking(false).withLogs().build();

                AppMetrica.activate(TaxophoneApplication.instance(), config);
                AppMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.instance());

                SessionState.getInstance().setEnabled(true);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    public static void setUserAttribute(final String cityName, final String vtmName) {
        SessionState.getInstance().setCityAndVtm(cityName, vtmName);
    }
}
