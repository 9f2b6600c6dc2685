package app.config;

import com.facebook.FacebookSdk;

/**
 * Switches that decide which optional features run.
 */
public abstract class FeatureFlags {

    /** App events are logged only once the Facebook SDK has been initialised. */
    public static boolean isAnalyticsEnabled() {
        return FacebookSdk.isInitialized();
    }
}
