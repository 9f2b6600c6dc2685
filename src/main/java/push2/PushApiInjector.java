package push2;

import app.net.interceptor.HttpClientFactory;

public abstract class PushApiInjector {
    public static void injectHttpClientBuilder(
            PushApiFactory factory,
            HttpClientFactory.OkHttpClientBuilder httpClientBuilder) {
        // Writes the package-visible field directly, so this class must stay in the same package
        // as PushApiFactory.
        factory.httpClientBuilder = httpClientBuilder;
    }
}
