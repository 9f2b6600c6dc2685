/*
 * Sets PushApiFactory's package-private builder field from outside the factory, which works
 * because both classes share the package.
 */
package push2;

import okhttp3.OkHttpClient;

public abstract class PushApiInjector {
    public static void injectHttpClientBuilder(
            PushApiFactory factory,
            OkHttpClient.Builder httpClientBuilder) {
        factory.httpClientBuilder = httpClientBuilder;
    }
}
