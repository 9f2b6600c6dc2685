/*
 * Stand-in for AppMetrica (io.appmetrica.analytics:analytics, not served here), not the library.
 * It takes the events and keeps nothing.
 */
package io.appmetrica.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class AppMetrica {
    private AppMetrica() {
    }

    /**
     * Empty here; the real call starts AppMetrica with the config.
     */
    public static void activate(Context context, AppMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportAppOpen(Activity activity) {
    }

    public static void reportError(String message, Throwable error) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }
}
