/*
 * Static bridge from OkHttpBuilderFactory to the dependency graph; the abstract class has no
 * instances, and each call asks the factory again.
 */
package app.injection;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Provides the 2GIS client builder from its factory; a null builder fails here.
 */
public abstract class ProfileScreenProvider {

    public static OkHttpClient.Builder provideAllaLinService(OkHttpBuilderFactory okHttpBuilderFactory) {
        return Preconditions.checkNotNullFromProvides(okHttpBuilderFactory.getOkHttpClientBuilder());
    }
}
