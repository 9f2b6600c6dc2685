/*
 * Static helper that puts an OkHttp client builder, not a built client, into the provider's client
 * field.
 */
package payment2;

import okhttp3.OkHttpClient;

public abstract class PaymentGateInjector {
    public static void injectClient(
            PaymentGateProvider provider,
            OkHttpClient.Builder client) {
        // Writes the package-visible field directly, like PushApiInjector.
        provider.client = client;
    }
}
