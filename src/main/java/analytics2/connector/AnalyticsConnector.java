/*
 * The bridge logs through logEvent and hears the SDK's own events through the listener it
 * registers; unregister ends that registration.
 */
package analytics2.connector;

import android.os.Bundle;

/**
 * The analytics SDK as the bridge sees it: it takes events under an origin and lets one listener
 * per origin hear the events it logs.
 */
public interface AnalyticsConnector {

    void logEvent(String origin, String eventName, Bundle params);

    /** Null when a listener is already registered for this origin. */
    ConnectorRegistration register(String origin, ConnectorListener listener);

    interface ConnectorListener {
        void onMessageReceived(int message, Bundle extras);
    }

    interface ConnectorRegistration {
        void unregister();
    }
}
