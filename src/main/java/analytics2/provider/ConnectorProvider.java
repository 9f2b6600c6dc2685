/*
 * Until a subscriber is handed the connector, the default logger and the deferred registrar are in
 * use.
 */
package analytics2.provider;

/** Hands the connector to the subscriber once it is available (at once if it already is). */
public interface ConnectorProvider {
    void subscribe(Subscriber subscriber);

    interface Subscriber {
        void onAvailable(ConnectorHandle handle);
    }
}
