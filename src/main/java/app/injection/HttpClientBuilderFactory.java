package app.injection;

import app.net.interceptor.HttpClientFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class HttpClientBuilderFactory implements Factory {

    public static HttpClientFactory.Builder provideHttpClientBuilder(HttpClientHolder httpClientHolder) {
        // Builder for the main client. The second client has its own holder and provider.
        return (HttpClientFactory.Builder) Preconditions.checkNotNullFromProvides(httpClientHolder.getHttpClientBuilder());
    }
}
