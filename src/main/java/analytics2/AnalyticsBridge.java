/*
 * Bridges app analytics to an AnalyticsConnector that may arrive later. Until the provider
 * delivers one, events and listeners go to the logger and registrar given to the constructor. Once
 * a connector is registered, one locked swap installs a setup backed by the connector. The
 * constructor subscribes to the ConnectorProvider. onConnectorAvailable then registers an
 * AnalyticsListener, moves the pending EventListeners into a new ListenerLogger and replaces both
 * volatile fields. Callers keep the method references from createEventLogger and createListener,
 * so those references keep working across the swap.
 */
package analytics2;

import android.os.Bundle;

import analytics2.connector.AnalyticsConnector;
import analytics2.firebase.AnalyticsLogger;
import analytics2.firebase.ConnectorLogger;
import analytics2.firebase.DefaultAnalyticsLogger;
import analytics2.firebase.ListenerLogger;
import analytics2.firebase.TimeoutLogger;
import analytics2.listener.DeferredRegistrar;
import analytics2.listener.EventListener;
import analytics2.listener.ListenerRegistrar;
import analytics2.provider.ConnectorHandle;
import analytics2.provider.ConnectorProvider;
import app.process.ProcessLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnalyticsBridge {
    private final ConnectorProvider connectorProvider;

    /**
     * Swapped from the constructor's registrar to a ListenerLogger when registration succeeds. It
     * is volatile so other threads see the new one.
     */
    private volatile ListenerRegistrar listener;
    /**
     * Holds EventListeners added while a DeferredRegistrar is current, so they can be handed to
     * the ListenerLogger later. Guarded by this object's monitor.
     */
    private final List pendingListeners;

    /**
     * Starts as the constructor's logger and becomes a TimeoutLogger over the connector once
     * registration succeeds.
     */
    private volatile AnalyticsLogger eventLogger;

    /* private methods */

    private void subscribeToConnector() {
        connectorProvider.subscribe(this::onConnectorAvailable);
    }

    private void logEvent(String eventName, Bundle extras) {
        // Reads the volatile field on every call, so events logged after the swap reach the
        // connector-backed logger.
        eventLogger.logEvent(eventName, extras);
    }

    private void addListener(EventListener listener) {
        synchronized (this) {
            // onConnectorAvailable drains the list under the same lock. So a listener either
            // enters the list before the drain or is added to the new ListenerLogger after it; it
            // is never lost in between.
            if (this.listener instanceof DeferredRegistrar) {
                pendingListeners.add(listener);
            }
            this.listener.addListener(listener);
        }
    }

    private void onConnectorAvailable(ConnectorHandle handle) {
        ProcessLogger.instance().debug("AnalyticsConnector now available.");

        AnalyticsConnector connector = handle.get();
        ConnectorLogger connectorLogger = new ConnectorLogger(connector);

        AnalyticsListener connectorListener = new AnalyticsListener();
        // Null means neither origin could be registered. The bridge then keeps its initial logger
        // and registrar for good.
        AnalyticsConnector.ConnectorRegistration registration = registerListener(connector, connectorListener);
        if (registration != null) {
            ProcessLogger.instance().debug("Registered Firebase Analytics listener.");

            ListenerLogger logger = new ListenerLogger();
            // Events logged through the bridge reach the connector through this wrapper, which has
            // a 500 ms limit.
            TimeoutLogger clxLogger = new TimeoutLogger(connectorLogger, 500, TimeUnit.MILLISECONDS);

            synchronized (this) {
                Iterator it = pendingListeners.iterator();
                // this is where we force all the pending event listeners added
                // to our deferred registration implementation to be directly
                // added to our default ListenerLogger.
                while (it.hasNext()) {
                    logger.addListener((EventListener) it.next());
                }

                // The AnalyticsListener sends events whose origin is "clx" to clxLogger and all
                // other events to the ListenerLogger.
                connectorListener.setDefaultLogger(logger);
                connectorListener.setClxLogger(clxLogger);

                // Both fields change inside the lock, so addListener never sees the new registrar
                // before the pending list has been drained into it.
                listener = logger;
                eventLogger = clxLogger;
            }
        } else {
            ProcessLogger.instance()
                    .warn(
                            "Could not register Firebase Analytics listener; a listener is already"
                                    + " registered.");
        }
    }

    private static AnalyticsConnector.ConnectorRegistration registerListener(
            AnalyticsConnector connector,
            AnalyticsListener connectorListener) {

        // Tries the "clx" origin first and falls back to "crash". Returns null when both register
        // calls return null.
        AnalyticsConnector.ConnectorRegistration registration =
                connector.register("clx", connectorListener);
        if (registration == null) {
            ProcessLogger.instance()
                    .debug(
                            "Could not register AnalyticsConnectorListener with Crashlytics"
                                    + " origin.");

            registration =
                    connector.register("crash", connectorListener);
            if (registration != null) {
                ProcessLogger.instance()
                        .warn(
                                "A new version of the Google Analytics for Firebase SDK is now"
                                        + " available. For improved performance and compatibility"
                                        + " with Crashlytics, please update to the latest version.");
            }
        }

        return registration;
    }

    /* public methods */

    public AnalyticsLogger createEventLogger() {
        // Each call defers to whatever eventLogger is current, so a logger handed out before the
        // connector arrives follows the swap.
        return this::logEvent;
    }

    public ListenerRegistrar createListener() {
        // Like createEventLogger, this goes through addListener on every call, so it tracks the
        // registrar swap.
        return this::addListener;
    }

    /* constructors */

    public AnalyticsBridge(ConnectorProvider provider) {
        // Defaults are a DeferredRegistrar, whose listeners are also kept in pendingListeners, and
        // a DefaultAnalyticsLogger.
        this(provider, new DeferredRegistrar(), new DefaultAnalyticsLogger());
    }

    public AnalyticsBridge(
            ConnectorProvider provider,
            ListenerRegistrar registrar,
            AnalyticsLogger logger) {
        this.connectorProvider = provider;

        this.listener = registrar;
        this.pendingListeners = new ArrayList();

        this.eventLogger = logger;

        // Runs last, so every field is assigned before the provider can call onConnectorAvailable.
        subscribeToConnector();
    }
}
