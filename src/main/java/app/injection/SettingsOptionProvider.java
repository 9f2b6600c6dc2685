/*
 * Static bridge from PaymentModule.getClientBuilder to the dependency graph; each call asks the
 * module again rather than caching.
 */
package app.injection;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Provides the payment gate's client builder from its module; a null builder fails here.
 */
public abstract class SettingsOptionProvider {

    public static OkHttpClient.Builder provideClientBuilder(PaymentModule paymentModule) {
        return Preconditions.checkNotNullFromProvides(paymentModule.getClientBuilder());
    }
}
