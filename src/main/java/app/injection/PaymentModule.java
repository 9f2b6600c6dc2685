/*
 * Wraps one PaymentClientBuilder given at construction and hands out OkHttp builders from it on
 * demand; SettingsOptionProvider reads it through getClientBuilder.
 */
package app.injection;

import okhttp3.OkHttpClient;

import payment2.PaymentClientBuilder;

/**
 * Holds the payment gate's client configuration; each call gives a new client builder from it.
 */
public final class PaymentModule {
    private final PaymentClientBuilder clientBuilder;

    public PaymentModule(PaymentClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    /**
     * Calls buildClient every time rather than caching a builder.
     */
    public OkHttpClient.Builder getClientBuilder() {
        return clientBuilder.buildClient();
    }
}
