/*
 * Static provider exposing the OkHttpClient.Builder of a ServiceOkHttpFactory, apart from the
 * ApiOkHttpFactory builder, rejecting null with NullPointerException.
 */
package app.injection;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SecondHttpClientBuilderFactory implements Factory {

    public static OkHttpClient.Builder provideSecondHttpClientBuilder(ServiceOkHttpFactory secondHttpClientHolder) {
        return Preconditions.checkNotNullFromProvides(secondHttpClientHolder.getOkHttpClientBuilder());
    }
}
