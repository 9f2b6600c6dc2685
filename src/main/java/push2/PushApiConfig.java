/*
 * Supplies the OkHttp builder for the push API, with a connect timeout from
 * ConnectionTimeoutProvider, retries on connection failure and three application interceptors.
 */
package push2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import java.util.concurrent.TimeUnit;

import api.interceptors.RequestIdInterceptor;
import app.network.ConnectionTimeoutProvider;
import app.network.interceptor.HeaderInterceptor;
import app.api.interceptors.ApiKeyInterceptor;
import okhttp3.OkHttpClient;

public class PushApiConfig extends ConnectionTimeoutProvider {
    /**
     * These are read once when the class is initialized, so loading the class needs the
     * application instance and its resources to be ready.
     */
    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String virtualServicesKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    public OkHttpClient.Builder createHttpClientBuilder() {
        // OkHttp runs application interceptors in the order they were added: HeaderInterceptor
        // first, then RequestIdInterceptor, then the ApiKeyInterceptor for "PUSH_API". The first
        // two lambdas create a new interceptor object for every request.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(this.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> new HeaderInterceptor().intercept(chain))
                .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain))
                .addInterceptor(new ApiKeyInterceptor("PUSH_API"));

        // A builder, not a client, is returned so callers can change it before calling build().
        return builder;
    }
}
