/*
 * Configures the OkHttp client for 2GIS requests. The connect timeout is read in milliseconds from
 * an integer resource. Connection failures are retried, and a request-id interceptor is added.
 */
package app.network2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.concurrent.TimeUnit;

import api.interceptors.RequestIdInterceptor;

import app.network.ConnectionTimeoutProvider;

import okhttp3.OkHttpClient;

public class AllaLinHttpClientConfig extends ConnectionTimeoutProvider {

    @Override
    protected int getConnectionTimeout() {
        return TaxophoneApplication.instance()
                .getResources()
                .getInteger(R.integer.double_gis_connection_timeout);
    }

    public OkHttpClient.Builder createHttpClientBuilder() {

        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain));
    }
}
