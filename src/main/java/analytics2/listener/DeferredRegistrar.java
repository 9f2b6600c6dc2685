/*
 * Accepts and ignores each listener, so calls made before the connector arrives have no effect
 * here.
 */
package analytics2.listener;

/** Used until a connector is available: the bridge keeps the listeners and adds them later. */
public class DeferredRegistrar implements ListenerRegistrar {
    @Override
    public void addListener(EventListener listener) {
    }
}
