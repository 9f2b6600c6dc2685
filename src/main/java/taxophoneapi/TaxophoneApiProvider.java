/*
 * Each public factory picks a base URL and an OkHttp client builder. A shared private method then
 * builds a Retrofit with a Gson converter and returns its TaxophoneApiService implementation.
 * Nothing is cached, so every call creates a new client and service.
 */
package taxophoneapi;

import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import api.interceptors.CustomServerAddress;
import api.interceptors.ServerConfig;
import apiclient.ApiHttpClientConfig;
import app.injection.ApiOkHttpFactory;
import app.injection.ServiceOkHttpFactory;
import serviceclient.ServiceHttpClientConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the taxophone API. Every request passes its request name as
 * a relative @Url, resolved against https://host:port/taxi_caller_api/api_version/ from the
 * string resources.
 */
public class TaxophoneApiProvider {

    /**
     * The service behind ApiClient's requests.
     */
    public TaxophoneApiService createApi() {
        return create(new CustomServerAddress().getApiBaseUrl(),
                new ApiOkHttpFactory(new ApiHttpClientConfig()).getOkHttpClientBuilder());
    }

    /**
     * The service ApiClient sends updateClientInfo and updateOrder through.
     */
    public TaxophoneApiService createBackupApi() {
        // Differs from createApi in where the base URL comes from and in the client config, so its
        // interceptors come from ServiceHttpClientConfig.
        return create(new ServerConfig().getApiBaseUrl(),
                new ServiceOkHttpFactory(new ServiceHttpClientConfig()).getOkHttpClientBuilder());
    }

    private TaxophoneApiService create(String baseUrl, OkHttpClient.Builder clientBuilder) {
        // Retrofit rejects a base URL whose path does not end in a slash, so both URL sources must
        // supply one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();
        return retrofit.create(TaxophoneApiService.class);
    }
}
