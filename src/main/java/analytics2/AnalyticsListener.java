/*
 * Receives connector messages, takes the event name and its params bundle out of each one, and
 * forwards the event to one of two EventSinks. The sink is chosen by the "_o" entry of the params.
 * Both sinks start null, and events that arrive before the setters are called are dropped.
 */
package analytics2;

import android.os.Bundle;

import analytics2.connector.AnalyticsConnector;
import analytics2.firebase.EventSink;
import app.process.ProcessLogger;

import java.util.Locale;

class AnalyticsListener implements AnalyticsConnector.ConnectorListener {
    private EventSink defaultLogger;
    private EventSink clxLogger;

    /* private static methods */

    private static void dispatchTo(EventSink logger, String eventName, Bundle extras) {
        // An unset sink drops the event without any error.
        if (logger == null) {
            return;
        }

        logger.logEvent(eventName, extras);
    }

    /* private methods */

    private void dispatchEvent(String eventName, Bundle extras) {
        EventSink logger;

        // The origin is read from the params bundle, not from the outer message. For example, name
        // "x" with params holding _o = "clx" goes to clxLogger, and params without _o go to
        // defaultLogger.
        String origin = extras.getString("_o");
        if ("clx".equals(origin)) {
            logger = clxLogger;
        } else {
            logger = defaultLogger;
        }

        dispatchTo(logger, eventName, extras);
    }

    @Override
    public void onMessageReceived(int message, Bundle extras) {
        ProcessLogger.instance().info(
                String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s",
                        message, extras));

        // Messages without extras, or without a "name" entry, are logged above and then ignored.
        if (extras == null) {
            return;
        }

        String eventName = extras.getString("name");
        if (eventName == null) {
            return;
        }

        // A missing params bundle becomes an empty one, which has no origin and so routes to
        // defaultLogger.
        Bundle eventExtras = extras.getBundle("params");
        if (eventExtras == null) {
            eventExtras = new Bundle();
        }

        dispatchEvent(eventName, eventExtras);
    }

    /* public methods */

    public void setDefaultLogger(EventSink defaultLogger) { this.defaultLogger = defaultLogger; }
    public void setClxLogger(EventSink clxLogger) {
        this.clxLogger = clxLogger;
    }
}
