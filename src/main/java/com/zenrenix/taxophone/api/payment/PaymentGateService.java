/*
 * Describes the payment REST endpoints for bank cards, order payments, tips, balance refills and a
 * separate payment aggregator flow, plus an agreement lookup and device registration. Each method
 * only builds a Retrofit Call that yields a Gson JsonObject; nothing is sent until the caller runs
 * execute or enqueue. A Call can run just once, so a retry needs clone. Most calls identify the
 * user through the X-Access-Token header, and many also send X-App-Type; card and payment ids
 * enter through path segments.
 */
package com.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface PaymentGateService {

    // Cards
    @POST("cards/{card_id}/payments/balance")
    Call<JsonObject> balanceRefill(@Path("card_id") String cardId,
                               @Header("X-Access-Token") String accessToken,
                               @Header("X-App-Type") String appType,
                               @Body JsonObject request);


    /**
     * The parameter order differs from balanceRefill, with the card id third. Retrofit binds each
     * argument by its annotation, so callers must follow this method's own order.
     */
    @POST("cards/{card_id}/payments/tips")
    Call<JsonObject> createTipsTransaction(@Header("X-Access-Token") String accessToken,
                                          @Header("X-App-Type") String appType,
                                          @Path("card_id") String cardId,
                                          @Body JsonObject request);

    /**
     * Looks up a refill by its payment id rather than by the card id.
     */
    @GET("payments/balance/{payment_id}")
    Call<JsonObject> balanceRefillCheck(@Header("X-Access-Token") String accessToken,
                                    @Header("X-App-Type") String appType,
                                    @Path("payment_id") String paymentId);

    /**
     * Sends only the access token, with no X-App-Type header.
     */
    @DELETE("cards/{card_id}")
    Call<JsonObject> deleteCard(@Header("X-Access-Token") String accessToken,
                            @Path("card_id") String cardId);

    /**
     * The full address comes from the caller. need_update is a primitive boolean, so it is always
     * present, e.g. need_update=false. The other flags are Boolean and drop out of the query
     * string when null.
     */
    @GET
    Call<JsonObject> getCards(@Url String url,
                          @Header("X-Access-Token") String accessToken,
                          @Query("taxi_id") String taxiId,
                          @Query("phone") String clientPhone,
                          @Query("card_holder") Boolean cardHolderExists,
                          @Query("with_aggregator_type") Boolean withAggregatorType,
                          @Query("need_update") boolean needUpdate,
                          @Query("with_sbp") Boolean withSbp);

    /**
     * Patches the card with the JSON body and, like deleteCard, sends no X-App-Type header.
     */
    @PATCH("cards/{card_id}")
    Call<JsonObject> updateCardForFamily(@Path("card_id") String cardId,
                                     @Header("X-Access-Token") String accessToken,
                                     @Body JsonObject request);


    /**
     * No header is declared for this call, so anything the server checks must be carried in the
     * caller's URL or body.
     */
    @POST
    Call<JsonObject> startAuthorizeCard(@Url String cardVerifyContinueSign,
                                    @Body JsonObject request);

    /**
     * Retrofit fills no path parameter in a full URL, so the caller puts the authorization id into
     * the URL itself.
     */
    @POST
    Call<JsonObject> finishAuthorizeCard(@Url String cardVerifyContinueSign,
                                     @Body JsonObject request);

    // Payments
    @POST("cards/{card_id}/payments/order")
    Call<JsonObject> payForOrder(@Path ("card_id") String cardId,
                             @Header("X-Access-Token") String accessToken,
                             @Header("X-App-Type") String appType,
                             @Body JsonObject request);

    /**
     * Takes the same arguments as payForOrder but posts to its check subpath.
     */
    @POST("cards/{card_id}/payments/order/check")
    Call<JsonObject> orderCreationVerification(@Path ("card_id") String cardId,
                                           @Header("X-Access-Token") String accessToken,
                                           @Header("X-App-Type") String appType,
                                           @Body JsonObject request);

    /**
     * The payment id is a path segment, so Retrofit URL-encodes it before substitution.
     */
    @POST("payments/order/{payment_id}/confirm")
    Call<JsonObject> confirmPayment(@Header("X-Access-Token") String accessToken,
                                @Header("X-App-Type") String appType,
                                @Path ("payment_id") String paymentId,
                                @Body JsonObject request);

    /**
     * Finds a payment by order id as a query parameter; a null order id omits the parameter.
     */
    @GET("payments/order")
    Call<JsonObject> getPaymentByOrder(@Header("X-Access-Token") String accessToken,
                                   @Header("X-App-Type") String appType,
                                   @Query("order_id") String orderId);

    /**
     * Uses the same path as getPaymentByOrder with the payment id appended as a segment.
     */
    @GET("payments/order/{payment_id}")
    Call<JsonObject> getPayment(@Header("X-Access-Token") String accessToken,
                            @Header("X-App-Type") String appType,
                            @Path ("payment_id") String paymentId);

    @GET("payments/tips/{payment_id}")
    Call<JsonObject> checkTipsTransaction(@Header("X-Access-Token") String accessToken,
                                          @Header("X-App-Type") String appType,
                                          @Path("payment_id") String paymentId);

    /**
     * The aggregator endpoints carry no card id; the request body alone describes the payment.
     */
    @POST("payment_aggregator")
    Call<JsonObject> createGpayTransaction(@Header("X-Access-Token") String accessToken,
                                           @Header("X-App-Type") String appType,
                                           @Body JsonObject request);


    @POST("payment_aggregator/payments/balance")
    Call<JsonObject> balanceRefillGpay(@Header("X-Access-Token") String accessToken,
                                       @Header("X-App-Type") String appType,
                                       @Body JsonObject request);

    @POST("payment_aggregator/payments/tips")
    Call<JsonObject> createGpayTipsTransaction(@Header("X-Access-Token") String accessToken,
                                               @Header("X-App-Type") String appType,
                                               @Body JsonObject request);

    @PATCH("payment_aggregator/{payment_id}")
    Call<JsonObject> updateGpayTransaction(@Header("X-Access-Token") String accessToken,
                                              @Header("X-App-Type") String appType,
                                              @Path("payment_id") String paymentId,
                                              @Body JsonObject request);
    /**
     * Deletes through the generic payments path, not under payment_aggregator.
     */
    @DELETE("payments/{payment_id}")
    Call<JsonObject> deleteGpayTransaction(@Header("X-Access-Token") String accessToken,
                                           @Header("X-App-Type") String appType,
                                           @Path("payment_id") String paymentId);

    // Other
    @GET("settings/agreement")
    Call<JsonObject> getAgreement(@Header("X-Access-Token") String accessToken,
                              @Query("type") String accountType,
                              @Query("taxi_id") String taxiId);
    /**
     * Posts a JSON body with the access token and no X-App-Type header.
     */
    @POST("devices")
    Call<JsonObject> devices(@Header("X-Access-Token") String accessToken,
                         @Body JsonObject request);
}
