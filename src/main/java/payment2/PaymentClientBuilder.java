package payment2;

import app.api.interceptors.ApiKeyInterceptor;
import app.network.ConnectionTimeoutProvider;
import app.payment2.PaymentGateInterceptor;

import java.util.concurrent.TimeUnit;

import api.interceptors.RequestIdInterceptor;

import app.net.interceptor.z_2;

/**
 * Builds the HTTP client configuration that PaymentGateProvider receives through injection; the
 * connection timeout comes from the inherited provider.
 */
public class PaymentClientBuilder extends ConnectionTimeoutProvider {

    public z_2.a_2 buildClient(){

        long timeout = getConnectionTimeout();

        // HTTP client builder: the same timeout for each timeout setting, then the payment gate interceptors
        z_2.a_2 client2 = new z_2.a_2()
                .c(timeout, TimeUnit.MILLISECONDS)
                .L(timeout, TimeUnit.MILLISECONDS)
                .I(timeout, TimeUnit.MILLISECONDS)
                .J(true)
                .a(new PaymentGateInterceptor())
                .a(new RequestIdInterceptor())
                .a(new ApiKeyInterceptor("PAYMENT_API"));
        return client2;
    }
}
