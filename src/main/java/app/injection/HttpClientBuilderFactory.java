/*
 * Static provider exposing the OkHttpClient.Builder held by an ApiOkHttpFactory, throwing
 * NullPointerException if getOkHttpClientBuilder() returns null.
 */
package app.injection;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class HttpClientBuilderFactory implements Factory {

    public static OkHttpClient.Builder provideHttpClientBuilder(ApiOkHttpFactory httpClientHolder) {
        return Preconditions.checkNotNullFromProvides(httpClientHolder.getOkHttpClientBuilder());
    }
}
