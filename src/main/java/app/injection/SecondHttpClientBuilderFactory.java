package app.injection;

import app.net.interceptor.HttpClientFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SecondHttpClientBuilderFactory implements Factory {

    public static HttpClientFactory.Builder provideSecondHttpClientBuilder(SecondHttpClientHolder secondHttpClientHolder) {
        // Builder for the second client, kept apart from the main client's builder.
        return (HttpClientFactory.Builder) Preconditions.checkNotNullFromProvides(secondHttpClientHolder.getHttpClientBuilder());
    }
}
