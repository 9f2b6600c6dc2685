/*
 * Stand-in for AppMetrica (io.appmetrica.analytics:analytics, not served here), not the library.
 * It takes the events and keeps nothing.
 */
package io.appmetrica.analytics;

public final class AppMetricaConfig {
    private AppMetricaConfig() {
    }

    /**
     * The key and options are dropped here, unlike AppMetrica's builder.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        public Builder withLocationTracking(boolean enabled) {
            return this;
        }

        public Builder withLogs() {
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig();
        }
    }
}
