/*
 * TimeoutLogger and ListenerLogger both take these reports, each with the event's name and params.
 */
package analytics2.firebase;

import android.os.Bundle;

/** Receives the events the analytics SDK reports back to the listener. */
public interface EventSink {
    void logEvent(String eventName, Bundle params);
}
