/*
 * Exposes the payment gateway endpoints as blocking methods on one shared client. The constructor
 * asks the application's injector to fill paymentGateService; each method then builds a Retrofit
 * Call from it, logs the request under the PAYMENT_API tag, executes it synchronously on the
 * calling thread, and logs and returns the Response. An IOException or RuntimeException during
 * execution or response logging is logged and becomes a null return, so callers must check for
 * null. Most calls also pass the fixed client name TaxoPhone to the service.
 */
package app.payment3;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.payment.PaymentGateService;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import java.io.IOException;

import app.log.AppLogger;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentApiClient {

    /**
     * Set once by getInstance; null until the first call.
     */
    private static PaymentApiClient instance = null;
    /**
     * Package-visible so the injector and PaymentApiInjector can assign it; until set, every
     * method throws a NullPointerException while building its call, before the try block.
     */
    PaymentGateService paymentGateService;

    private PaymentApiClient() {
        injectDependencies();
    }

    /**
     * The outer check skips locking once the client exists; the recheck inside the lock stops a
     * thread that waited on the lock from constructing a second client.
     */
    public static PaymentApiClient getInstance() {
        if (instance == null) {
            synchronized (PaymentApiClient.class) {
                if (instance == null) {
                    instance = new PaymentApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Runs inside the constructor, so the application and its injector must already exist at the
     * first getInstance call.
     */
    private void injectDependencies() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    /**
     * Sends token, user id, client name and body in that order. Only execute and response logging
     * sit inside the try; building the call and logging the request run before it, so their
     * exceptions reach the caller instead of becoming null.
     */
    public Response balanceRefill(String jwtToken, String userId, JsonObject data) {
        Call call = paymentGateService.balanceRefill(jwtToken, userId, "TaxoPhone", data);
        // call.request() yields the request without sending it, so it can be logged before
        // execute.
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            // Blocks until the server answers; a non-2xx status still comes back as a Response. On
            // the Android main thread, NetworkOnMainThreadException is a RuntimeException, which
            // the catch turns into null.
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Looks up a refill by transaction id; the user id that balanceRefill sends is not part of
     * this request.
     */
    public Response balanceRefillCheck(String jwtToken, String transactionId) {
        Call call = paymentGateService.balanceRefillCheck(jwtToken, "TaxoPhone", transactionId);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Unlike balanceRefill it takes no user id: only token, client name and body go to the
     * service.
     */
    public Response balanceRefillGpay(String jwtToken, JsonObject data) {
        Call call = paymentGateService.balanceRefillGpay(jwtToken, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The service receives the order id first and the token last, the reverse of this method's
     * parameters; since both are strings, a swap at the call site compiles silently.
     */
    public Response checkTipsTransaction(String jwtToken, String orderId) {
        Call call = paymentGateService.checkTipsTransaction(orderId, "TaxoPhone", jwtToken);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Passes token, client name, order id and body, in that order.
     */
    public Response confirmPayment(String jwtToken, String orderId, JsonObject data) {
        Call call = paymentGateService.confirmPayment(jwtToken, "TaxoPhone", orderId, data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Same arguments as createGpayTransaction, but calls the service's createGpayTipsTransaction.
     */
    public Response createGpayTipsTransaction(String jwtToken, JsonObject data) {
        Call call = paymentGateService.createGpayTipsTransaction(jwtToken, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Token, client name and body are forwarded unchanged; the body is not inspected here.
     */
    public Response createGpayTransaction(String jwtToken, JsonObject data) {
        Call call = paymentGateService.createGpayTransaction(jwtToken, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Reference id goes first and the token third, after the client name, unlike this method's
     * parameter order.
     */
    public Response createTipsTransaction(String jwtToken, String referenceId, JsonObject data) {
        Call call = paymentGateService.createTipsTransaction(referenceId, "TaxoPhone", jwtToken, data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes the order id before the token and sends no client name.
     */
    public Response deleteCard(String orderId, String jwtToken) {
        Call call = paymentGateService.deleteCard(orderId, jwtToken);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends token, client name and transaction id, the same layout as balanceRefillCheck.
     */
    public Response deleteGpayTransaction(String jwtToken, String transactionId) {
        Call call = paymentGateService.deleteGpayTransaction(jwtToken, "TaxoPhone", transactionId);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Calls the service's devices method with token and body only, without a client name.
     */
    public Response getDevices(String jwtToken, JsonObject data) {
        Call call = paymentGateService.devices(jwtToken, data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no token. A null authorizationId makes String.replace throw a NullPointerException
     * before the try, and a template without the placeholder is used unchanged.
     */
    public Response finishAuthorizeCard(String authorizationId, JsonObject data) {
        // The URL is read from the params keeper on every call instead of being a fixed literal,
        // and the authorization id fills its {authorization_id} segment.
        Call call = paymentGateService.finishAuthorizeCard(TaxophoneApiParamsKeeper.getFinishAuthorizeCardRequest().replace("{authorization_id}", authorizationId), data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Passes the literal client instead of TaxoPhone as the second argument.
     */
    public Response getAgreement(String jwtToken, String referenceId) {
        Call call = paymentGateService.getAgreement(jwtToken, "client", referenceId);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes its URL from the params keeper like the card authorization calls; the other seven
     * arguments are forwarded in parameter order.
     */
    public Response getCards(String jwtToken, String taxiId, String phone, Boolean cardHolder, Boolean
            withAggregatorType, boolean needUpdate, Boolean withSbp) {
        // cardHolder, withAggregatorType and withSbp are boxed and may be passed as null. needUpdate
        // is primitive, so a value is always passed.
        Call call = paymentGateService.getCards(TaxophoneApiParamsKeeper.getCardsRequest(), jwtToken, taxiId, phone, cardHolder, withAggregatorType, needUpdate, withSbp);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Looks up by order id through the service's getPayment; getPaymentByOrder takes the same
     * arguments but calls a different service method.
     */
    public Response getPayment(String jwtToken, String orderId) {
        Call call = paymentGateService.getPayment(jwtToken, "TaxoPhone", orderId);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Argument layout matches getPayment, so only the chosen service method differs.
     */
    public Response getPaymentByOrder(String jwtToken, String orderId) {
        Call call = paymentGateService.getPaymentByOrder(jwtToken, "TaxoPhone", orderId);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Calls the service's orderCreationVerification with the payment method id before the client
     * name; payForOrder uses the same layout.
     */
    public Response verifyOrderCreation(String jwtToken, String paymentMethodId, JsonObject data) {
        Call call = paymentGateService.orderCreationVerification(jwtToken, paymentMethodId, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Forwards token, payment method id, client name and body; HTTP error statuses still return a
     * Response, so callers check its status as well as null.
     */
    public Response payForOrder(String jwtToken, String paymentMethodId, JsonObject data) {
        Call call = paymentGateService.payForOrder(jwtToken, paymentMethodId, "TaxoPhone", data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no token; the URL comes from the params keeper, and finishAuthorizeCard fills an
     * authorization id into its own URL.
     */
    public Response startAuthorizeCard(JsonObject data) {
        Call call = paymentGateService.startAuthorizeCard(TaxophoneApiParamsKeeper.getAuthorizationRequest(), data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The card id precedes the token and no client name is sent, the same layout as deleteCard.
     */
    public Response updateCardForFamily(String cardId, String jwtToken, JsonObject data) {
        Call call = paymentGateService.updateCardForFamily(cardId, jwtToken, data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends token, client name, transaction id and body; deleteGpayTransaction has the same first
     * three arguments and no body.
     */
    public Response updateGpayTransaction(String jwtToken, String transactionId, JsonObject data) {
        Call call = paymentGateService.updateGpayTransaction(jwtToken, "TaxoPhone", transactionId, data);
        AppLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
        try {
            Response response = call.execute();
            AppLogger.getInstance().logResponse(response, "PAYMENT_API");
            return response;
        } catch (IOException | RuntimeException e){
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
