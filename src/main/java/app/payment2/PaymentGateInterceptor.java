/*
 * OkHttp interceptor that adds one header when it is absent and then passes the request down the
 * chain unchanged otherwise.
 */
package app.payment2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives every payment gate request the app type header; the calls that already pass one keep
 * theirs.
 */
public class PaymentGateInterceptor implements Interceptor {
    private static final String APP_TYPE_HEADER = "X-App-Type";
    private static final String APP_TYPE = "TaxoPhone";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // header returns null only when the header is absent, so an existing value is kept, even
        // an empty one.
        if (request.header(APP_TYPE_HEADER) == null) {
            // Request is immutable, so the header goes on a rebuilt copy that replaces the local
            // reference.
            request = request.newBuilder().header(APP_TYPE_HEADER, APP_TYPE).build();
        }
        return chain.proceed(request);
    }
}
