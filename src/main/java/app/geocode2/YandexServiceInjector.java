/*
 * Assigns the given service to a GeocoderApi's package-private apiService field, replacing any
 * earlier value.
 */
package app.geocode2;

import com.zenrenix.taxophone.api.yandex.YandexApiService;

public abstract class YandexServiceInjector {
    public static void setApiService(GeocoderApi api, YandexApiService apiService) {
        api.apiService = apiService;
    }
}
