/*
 * Implemented by the connector logger, the dropping default, and the waiting TimeoutLogger
 * wrapper.
 */
package analytics2.firebase;

import android.os.Bundle;

/** Where the bridge sends an event. */
public interface AnalyticsLogger {
    void logEvent(String eventName, Bundle params);
}
