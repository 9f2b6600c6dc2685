/*
 * This logger writes debug, info and warn lines under one fixed tag. Each call asks Log.isLoggable
 * first, so a level that is switched off costs only that check.
 */
package app.process;

import android.util.Log;

/**
 * The process-wide log of the analytics bridge; each level is written only when the tag is
 * loggable at that level.
 */
public final class ProcessLogger {
    private static final String TAG = "FirebaseCrashlytics";
    /**
     * The single instance is created eagerly, and the private constructor leaves instance() as the
     * only way to reach it.
     */
    private static final ProcessLogger INSTANCE = new ProcessLogger();

    private ProcessLogger() {
    }

    public static ProcessLogger instance() {
        return INSTANCE;
    }

    public void debug(String text) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, text);
    }

    public void info(String text) {
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, text);
    }

    public void warn(String text) {
        if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, text);
    }
}
