/*
 * Builds the OkHttp client builder for the main API. It uses one timeout for all three phases,
 * four application interceptors, and a TLS context trusting the system CAs plus the bundled root.
 * The builder is returned unbuilt, so callers can add more before building, and subclasses can
 * swap the server interceptor.
 */
package apiclient;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import api.interceptors.ApiHeaderInterceptor;
import api.interceptors.CustomServerAddress;
import api.interceptors.RequestIdInterceptor;
import app.api.interceptors.ApiKeyInterceptor;
import app.log.AppLogger;
import app.network.ConnectionTimeoutProvider;
import app.tls.CombinedTrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Client settings of the main taxophone API: the system CAs plus R.raw.tm_ca_root_cert, the
 * connection timeout for connect, read and write, and the interceptors in the router client's
 * order (server address, API headers, API key log, request id).
 */
public class ApiHttpClientConfig extends ConnectionTimeoutProvider {

    /**
     * Picks host and port of each request; address searches may go to their own server.
     */
    protected Interceptor createServerInterceptor() {
        return new CustomServerAddress();
    }

    public OkHttpClient.Builder createOkHttpClientBuilder() {
        // The timeout is in milliseconds: 15000 gives 15 seconds each for connect, read and write.
        int timeout = getConnectionTimeout();
        // Application interceptors run in the order added, so the server interceptor sets host and
        // port before the header, key and request id interceptors see the request.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(createServerInterceptor())
                // The header interceptors read their header names from native-lib when their class
                // loads, so they are made per request: building the client does not need the library.
                .addInterceptor(chain -> new ApiHeaderInterceptor().intercept(chain))
                .addInterceptor(new ApiKeyInterceptor("taxophone_api"))
                .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain));
        try {
            // Any failure here, such as an unreadable certificate resource, is caught below and
            // the builder is returned without the custom TLS setup.
            CombinedTrustManager trustManager = new CombinedTrustManager(TaxophoneApplication.instance(),
                    new int[]{R.raw.tm_ca_root_cert});
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // The trust manager goes in with the factory, so OkHttp checks certificate chains with
            // the same manager the context uses.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Without the bundled CA the client keeps the system trust store.
            AppLogger.getInstance().logException(e);
        }
        return builder;
    }
}
