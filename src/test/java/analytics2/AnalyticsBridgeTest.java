/*
 * The tests drive AnalyticsBridge with a fake connector provider and a fake connector. Until the
 * provider hands the subscriber a connector, logged events go to the starting logger passed to the
 * constructor. Once a connector arrives, the bridge registers under an origin and falls back to
 * another origin when the connector refuses. Each reported event then goes to the listeners,
 * whether added before or after, except events tagged with the Crashlytics origin.
 */
package analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import analytics2.connector.AnalyticsConnector;
import analytics2.listener.DeferredRegistrar;
import analytics2.provider.ConnectorProvider;

/**
 * The bridge before and after the analytics connector arrives, and how reported events reach the
 * listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {

    /** Records what is logged and answers registrations for the origins it accepts. */
    private static class FakeConnector implements AnalyticsConnector {
        final List<String> accepted = new ArrayList<>();
        final List<String> registeredOrigins = new ArrayList<>();
        ConnectorListener listener;

        FakeConnector(String... acceptedOrigins) {
            for (String origin : acceptedOrigins) accepted.add(origin);
        }

        @Override
        public void logEvent(String origin, String eventName, Bundle params) {
        }

        @Override
        public ConnectorRegistration register(String origin, ConnectorListener listener) {
            registeredOrigins.add(origin);
            if (!accepted.contains(origin)) return null;
            // Only an accepted registration stores the listener, so the tests reach the bridge's
            // listener through the origin that was accepted.
            this.listener = listener;
            return () -> { };
        }
    }

    private ConnectorProvider.Subscriber subscriber;

    private AnalyticsBridge newBridge(List<String> defaultLogged) {
        // The provider just captures the subscriber the bridge hands it, so a test can later make
        // the connector available by calling onAvailable itself.
        ConnectorProvider provider = s -> subscriber = s;
        // The third argument is the starting logger; it records only event names into
        // defaultLogged.
        return new AnalyticsBridge(provider, new DeferredRegistrar(), (name, params) -> defaultLogged.add(name));
    }

    /**
     * Wraps an event the way the connector delivers it: the name and a params bundle, with the
     * origin under _o when one is given.
     */
    private static Bundle reported(String name, String origin) {
        Bundle params = new Bundle();
        if (origin != null) params.putString("_o", origin);
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putBundle("params", params);
        return extras;
    }

    @Test
    public void beforeTheConnectorEventsGoToTheStartingLogger() {
        List<String> defaultLogged = new ArrayList<>();
        AnalyticsBridge bridge = newBridge(defaultLogged);

        bridge.createEventLogger().logEvent("_ae", new Bundle());

        assertEquals(1, defaultLogged.size());
        // By the time the first event is logged, the bridge has already subscribed to the
        // provider.
        assertNotNull(subscriber);
    }

    @Test
    public void listenersAddedEarlyHearNonCrashlyticsEventsOnceTheConnectorIsThere() {
        AnalyticsBridge bridge = newBridge(new ArrayList<>());
        List<String> heard = new ArrayList<>();
        bridge.createListener().addListener(heard::add);

        FakeConnector connector = new FakeConnector("clx");
        subscriber.onAvailable(() -> connector);
        connector.listener.onMessageReceived(1, reported("screen_view", null));
        // An event of the Crashlytics origin only ends its timed wait; it is not a breadcrumb.
        connector.listener.onMessageReceived(2, reported("_ae", "clx"));

        assertEquals(1, heard.size());
        assertTrue(heard.get(0).contains("screen_view"));
    }

    @Test
    public void aRefusedCrashlyticsOriginFallsBackToTheCrashOrigin() {
        AnalyticsBridge bridge = newBridge(new ArrayList<>());
        List<String> heard = new ArrayList<>();
        bridge.createListener().addListener(heard::add);

        FakeConnector connector = new FakeConnector("crash");
        subscriber.onAvailable(() -> connector);
        connector.listener.onMessageReceived(1, reported("purchase", null));

        // Two registrations: the first origin was refused, and the second try used crash.
        assertEquals(2, connector.registeredOrigins.size());
        assertEquals("crash", connector.registeredOrigins.get(1));
        // The event still reaches the listener through the fallback registration.
        assertEquals(1, heard.size());
    }
}
