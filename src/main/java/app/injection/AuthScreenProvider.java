/*
 * Static provider: asks YandexOkHttpFactory for its OkHttpClient.Builder and returns it through
 * checkNotNullFromProvides, which throws NullPointerException on null.
 */
package app.injection;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Provides the Yandex geocoder's client builder from its factory; a null builder fails here.
 */
public abstract class AuthScreenProvider {

    public static OkHttpClient.Builder provideGeocodeClient(YandexOkHttpFactory clientOptionModule) {
        return Preconditions.checkNotNullFromProvides(clientOptionModule.getOkHttpClientBuilder());
    }
}
