/*
 * Keeps one PushApiConfig for its whole life and hands each getHttpClientBuilder call to
 * config.createHttpClientBuilder, so what the builder holds depends entirely on that config.
 */
package app.injection;

import okhttp3.OkHttpClient;

import push2.PushApiConfig;

/**
 * Holds the push API's client configuration; each call gives a new client builder from it.
 */
public final class HttpClientModule {
    private final PushApiConfig config;

    public HttpClientModule(PushApiConfig config) {
        this.config = config;
    }

    public OkHttpClient.Builder getHttpClientBuilder() {
        return config.createHttpClientBuilder();
    }
}
