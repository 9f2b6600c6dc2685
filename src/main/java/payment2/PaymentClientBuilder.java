/*
 * Builds the OkHttp client builder for payment gate calls. It applies the inherited connection
 * timeout, in milliseconds, to connect, write and read, and turns on retry after connection
 * failure. It then adds three interceptors, which run in the order they are added: payment gate,
 * request id, then API key with "PAYMENT_API".
 */
package payment2;

import app.api.interceptors.ApiKeyInterceptor;
import app.network.ConnectionTimeoutProvider;
import app.payment2.PaymentGateInterceptor;

import java.util.concurrent.TimeUnit;

import api.interceptors.RequestIdInterceptor;

import okhttp3.OkHttpClient;

public class PaymentClientBuilder extends ConnectionTimeoutProvider {

    public OkHttpClient.Builder buildClient(){

        long timeout = getConnectionTimeout();

        // HTTP client builder: the same timeout for each timeout setting, then the payment gate interceptors
        OkHttpClient.Builder client2 = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new PaymentGateInterceptor())
                .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain))
                .addInterceptor(new ApiKeyInterceptor("PAYMENT_API"));
        // Returned unbuilt, so the caller can still build it, as PaymentGateProvider does with
        // client.build().
        return client2;
    }
}
