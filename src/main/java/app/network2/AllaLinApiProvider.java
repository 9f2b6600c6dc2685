/*
 * Creates the Retrofit service for the 2GIS geocoding API. The constructor runs member injection
 * through OrderedInjectorFactory, configured with an OkHttpBuilderFactory over
 * AllaLinHttpClientConfig. That injection is expected to fill httpClientBuilder. createApiService
 * then builds Retrofit with the base URL from a string resource and a Gson converter. When no
 * builder was provided, createApiService returns null instead of a service.
 */
package app.network2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.di.OrderedInjectorFactory;

import app.injection.OkHttpBuilderFactory;

import okhttp3.OkHttpClient;

public class AllaLinApiProvider {

    /**
     * Package-private so AllaLinApiBinder can assign it. While it is null, createApiService
     * returns null.
     */
    OkHttpClient.Builder httpClientBuilder;

    public AllaLinApiProvider() {
        injectDependencies();
    }

    private String getBaseUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_2gis_url);
    }

    private void injectDependencies() {
        OrderedInjectorFactory
                .builder()
                .okHttpBuilderFactory(new OkHttpBuilderFactory(new AllaLinHttpClientConfig()))
                .build()
                .injectMembers(this);
    }

    /**
     * Each call builds a new Retrofit instance and client, so callers should keep the returned
     * service rather than call this repeatedly.
     */
    public AllaLinApiService createApiService() {
        if (httpClientBuilder != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClientBuilder.build()) // builds the client for each service
                    .build();
            return retrofit.create(AllaLinApiService.class);
        }
        return null;
    }
}
