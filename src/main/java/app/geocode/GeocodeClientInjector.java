/*
 * Assigns a given OkHttp client builder straight into a YandexGeocodeService's package-visible
 * clientBuilder field.
 */
package app.geocode;

import okhttp3.OkHttpClient;

public abstract class GeocodeClientInjector {

    public static void setClientBuilder(
            YandexGeocodeService instance,
            OkHttpClient.Builder clientBuilder) {

        instance.clientBuilder = clientBuilder;
    }
}
