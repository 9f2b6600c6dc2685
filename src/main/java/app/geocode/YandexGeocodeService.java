/*
 * Creates Retrofit-based Yandex API services. The constructor runs dependency injection configured
 * with a YandexOkHttpFactory wrapped around a YandexHttpClientFactory. createApiService then
 * builds a Gson-converting Retrofit client from the current OkHttp builder and the base URL held
 * in resources.
 */
package app.geocode;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.di.GeocodeInjectorFactory;

import app.injection.YandexOkHttpFactory;

public class YandexGeocodeService {

    OkHttpClient.Builder clientBuilder;

    public YandexGeocodeService() {
        inject();
    }

    private String getBaseUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    }

    private void inject() {
        GeocodeInjectorFactory.builder()
                .clientOptionModule(new YandexOkHttpFactory(new YandexHttpClientFactory()))
                .build()
                .injectMembers(this);
    }

    public YandexApiService createApiService() {
        if (clientBuilder != null) {
            return new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(YandexApiService.class);
        }

        // Null means no builder was ever set, so callers must check the result.
        return null;
    }
}
