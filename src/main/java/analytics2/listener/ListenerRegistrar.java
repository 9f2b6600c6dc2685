/*
 * Lets the bridge attach its listener to whichever registrar is active, deferred or
 * listener-backed.
 */
package analytics2.listener;

public interface ListenerRegistrar {
    void addListener(EventListener listener);
}
