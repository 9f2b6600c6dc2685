/*
 * Keeps one listener: each addListener replaces the one before, and events arriving before any
 * listener is added are dropped.
 */
package analytics2.firebase;

import android.os.Bundle;

import analytics2.listener.EventListener;
import analytics2.listener.ListenerRegistrar;

/** Hands every event the SDK reports, as one line, to the registered listener. */
public class ListenerLogger implements ListenerRegistrar, EventSink {
    private EventListener listener;

    @Override
    public void addListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        // Read once into a local, so a listener swapped during the call is not seen half-way.
        EventListener current = listener;
        if (current != null) {
            current.onEvent("$A$:" + eventName + " " + params);
        }
    }
}
