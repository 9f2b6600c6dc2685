/*
 * Forwards every event unchanged to the connector. TimeoutLogger looks for this fixed origin to
 * tell reported-back events from its own calls.
 */
package analytics2.firebase;

import android.os.Bundle;

import analytics2.connector.AnalyticsConnector;

/** Logs events through the connector under the "clx" origin. */
public class ConnectorLogger implements AnalyticsLogger {
    private final AnalyticsConnector connector;

    public ConnectorLogger(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        connector.logEvent("clx", eventName, params);
    }
}
