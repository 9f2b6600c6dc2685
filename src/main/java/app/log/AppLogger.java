/*
 * Gates debug output: each logcat write happens only while DebugFlags reports logging enabled. One
 * lazily created instance is shared through getInstance. Request and response logging take a
 * method title whose upper-cased form becomes the logcat tag. reportError installs the
 * process-wide RxJava error handler.
 */
package app.log;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import analytics.AnalyticsTracker;

import app.debug.DebugFlags;

import io.reactivex.plugins.RxJavaPlugins;

import okio.Buffer;

import retrofit2.Response;

import okhttp3.Request;

public class AppLogger {

    private static AppLogger instance;

    public static AppLogger getInstance() {
        if (instance == null) instance = new AppLogger();

        return instance;
    }

    /**
     * Returns the list's size as text, or "null" for a null list; three items give "3".
     */
    public String describeList(List list) {
        if (list == null) return "null";
        return String.valueOf(list.size());
    }

    public boolean isLoggingEnabled() {
        return DebugFlags.isLoggingEnabled();
    }

    public void debug(Class clazz, String message) {
        if (isLoggingEnabled()) Log.d(clazz.getSimpleName(), message);
    }

    public void debugTagged(Class clazz, String methodTitle, String message) {
        if (isLoggingEnabled()) Log.d(methodTitle.toUpperCase(), clazz.getSimpleName() + ": " + message);
    }

    public void log(String theClassName, String message) {
        if (isLoggingEnabled()) Log.d(theClassName, message);
    }

    public void logException(Throwable error) {
        // Wraps the error in a new Exception so the printed trace starts at this call and shows
        // the original as its cause.
        if (isLoggingEnabled()) new Exception("Отловленная ошибка", error).printStackTrace();
    }

    /**
     * A handled, non-fatal error: logged like any caught exception.
     */
    public void logHandledException(Throwable error) {
        logException(error);
    }

    public void logRequest(Request request, String methodTitle) {
        if (isLoggingEnabled() && request != null) {
            String message = request.toString();
            if (request.body() != null) {
                // The body is copied into an in-memory okio Buffer so it can be read as UTF-8; if
                // that write fails, the line is logged without the body.
                try {
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    message += " | " + buffer.readUtf8();
                } catch (IOException ignored) { }
            }
            message += " | Headers: \n" + request.headers();
            Log.d(methodTitle.toUpperCase(), message);
        }
    }

    public void logResponse(Response response, String methodTitle) {
        if (isLoggingEnabled() && response != null) {
            String message = response.toString();
            if (response.body() != null) message += " | " + response.body();
            Log.d(methodTitle.toUpperCase(), message);
        }
    }

    // Installs the global error handler: stack traces in debug builds, analytics otherwise
    public void reportError() {
        // The flag is read once here, so changing it later does not switch the installed handler;
        // logErrorEvent takes no argument, so the throwable itself is not forwarded.
        if (isLoggingEnabled()) {
            RxJavaPlugins.setErrorHandler(throwable -> logException(throwable));
        } else {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            RxJavaPlugins.setErrorHandler(throwable -> tracker.logErrorEvent());
        }
    }
}
