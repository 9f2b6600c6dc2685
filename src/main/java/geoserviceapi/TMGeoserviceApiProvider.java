/*
 * Builds a new OkHttp client and Retrofit instance on every call. The connect timeout comes from
 * ConnectionTimeoutProvider in milliseconds, Gson handles JSON, and the base URL is read from a
 * string resource.
 */
package geoserviceapi;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import java.util.concurrent.TimeUnit;

import api.interceptors.RequestIdInterceptor;
import app.network.ConnectionTimeoutProvider;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit service of the TM geo service (nearest address, address search,
 * time zone) at R.string.tm_geoservice_url, with the connection timeout and a request id.
 */
public class TMGeoserviceApiProvider extends ConnectionTimeoutProvider {

    public TMGeoserviceApiService createApiService() {
        // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                // Made per request: its header names come from native-lib when the class loads.
                .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(TaxophoneApplication.instance().getString(R.string.tm_geoservice_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        return retrofit.create(TMGeoserviceApiService.class);
    }
}
