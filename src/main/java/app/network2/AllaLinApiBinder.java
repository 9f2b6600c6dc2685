/*
 * Package-level setter that lets other code hand the provider the builder that createApiService
 * uses.
 */
package app.network2;

import okhttp3.OkHttpClient;

public abstract class AllaLinApiBinder {

    public static void setHttpClientBuilder(AllaLinApiProvider rootApiProvider,
                                            OkHttpClient.Builder baseHttpClientBuilder) {
        rootApiProvider.httpClientBuilder = baseHttpClientBuilder;
    }
}
