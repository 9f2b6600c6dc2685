/*
 * One object plays both sides. As a logger it blocks the calling thread under a lock; as a sink it
 * receives the SDK's echoes on another thread and releases that wait.
 */
package analytics2.firebase;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.process.ProcessLogger;

/**
 * Logs through another logger, then waits (at most the timeout) until the SDK reports the
 * app-exception event ("_ae") back, so a crash report is not written before it is logged. Events
 * the SDK reports back carry their origin ("_o" = "clx") in the params; they only end the wait.
 */
public class TimeoutLogger implements AnalyticsLogger, EventSink {
    private final AnalyticsLogger logger;
    private final int timeout;
    private final TimeUnit timeUnit;
    private final Object lock = new Object();
    private CountDownLatch eventLatch;

    public TimeoutLogger(AnalyticsLogger logger, int timeout, TimeUnit timeUnit) {
        this.logger = logger;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        if (params != null && "clx".equals(params.getString("_o"))) {
            onEvent(eventName);
            return;
        }
        // Only one event waits at a time; a second caller blocks until the first is released or
        // times out, and each event gets a fresh latch.
        synchronized (lock) {
            eventLatch = new CountDownLatch(1);
            logger.logEvent(eventName, params);
            try {
                // With a timeout of 2 SECONDS, an event the SDK never echoes as _ae holds the
                // caller for 2 seconds, then logs the warning.
                if (!eventLatch.await(timeout, timeUnit)) {
                    ProcessLogger.instance().warn("Timeout exceeded while awaiting app exception callback from analytics.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interrupt; the latch is
                // cleared either way.
                Thread.currentThread().interrupt();
            }
            eventLatch = null;
        }
    }

    /** Runs on the SDK's thread, while logEvent waits under the lock. */
    private void onEvent(String eventName) {
        CountDownLatch latch = eventLatch;
        // Other echoed events, and echoes that arrive when no wait is in progress, do nothing.
        if (latch != null && "_ae".equals(eventName)) {
            latch.countDown();
        }
    }
}
