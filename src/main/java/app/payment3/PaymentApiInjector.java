package app.payment3;

import com.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Внедрение зависимостей в PaymentApiClient
 */

public abstract class PaymentApiInjector {

    /**
     * Установить сервис платёжного шлюза
     */
    public static void setPaymentGateService(PaymentApiClient apiClient, PaymentGateService service) {
        // Sets the package-private field directly, so a later call replaces the service used for
        // all further requests on that client.
        apiClient.paymentGateService = service;
    }
}
