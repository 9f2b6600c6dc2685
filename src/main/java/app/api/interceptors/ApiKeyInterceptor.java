/*
 * An OkHttp interceptor that passes each request to AppLogger.logRequest with its API key, then
 * continues the chain with the request unchanged.
 */
package app.api.interceptors;

import java.io.IOException;

import app.log.AppLogger;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs every request of one API under that API's key ("taxophone_api", "PAYMENT_API",
 * "PUSH_API"), the same key its callers pass to AppLogger.logResponse. Added last, it logs the
 * request with the headers the other interceptors have set.
 */
public class ApiKeyInterceptor implements Interceptor {

    private final String apiKey;

    public ApiKeyInterceptor(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        AppLogger.getInstance().logRequest(chain.request(), apiKey);
        // The response is returned as it is and is not logged here. An IOException from proceed
        // propagates to the caller.
        return chain.proceed(chain.request());
    }
}
