/*
 * Writes one debug line naming the event; the params are not kept and nothing is queued for later.
 */
package analytics2.firebase;

import android.os.Bundle;

import app.process.ProcessLogger;

/** Used until a connector is available: events are dropped. */
public class DefaultAnalyticsLogger implements AnalyticsLogger {
    @Override
    public void logEvent(String eventName, Bundle params) {
        ProcessLogger.instance().debug("Skipping logging analytics event " + eventName + ": analytics is not available.");
    }
}
