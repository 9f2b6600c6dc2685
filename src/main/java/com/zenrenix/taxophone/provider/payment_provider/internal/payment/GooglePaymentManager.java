/*
 * Builds and sends card and wallet payment requests to the payment API and turns the replies into
 * app models. Public factory methods gather the amount, vtm key, phone, email, pay token,
 * currency, app id and order id from app-wide singletons into parameter objects. The request
 * methods pass those to private builders, which validate them and wrap them as {"data": {"type",
 * "attributes"}} JSON bodies before PaymentApiClient is called. Successful replies are mapped with
 * Gson into Refill or GpayTransactionResponse. Update and cancel count only HTTP 204 as success. A
 * failed HTTP call or a caught parse error ends in an IOException, and invalid params throw
 * IllegalArgumentException before any request goes out.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import appstate.PaymentManager;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.Refill;

import app.garlavex.GarlaVexManager;

import app.startup.SessionDataLoader;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;

import app.log.AppLogger;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.payment3.PaymentApiClient;

import retrofit2.Response;

import app.order.OrderController;

/**
 * All members are static and there are no fields, so nothing is kept between calls. Every value is
 * read from the singletons at the moment a method runs.
 */
public abstract class GooglePaymentManager {

    public static CashlessTransaction requestCardRefill(GpayRefillTransactionParams params) throws IOException {
        // buildBalanceBody is evaluated before balanceRefillGpay runs. A missing vtm key, pay
        // token or payment system, or a receiver id of -1, therefore throws
        // IllegalArgumentException without a network call. The session app id goes as the
        // request's first argument.
        String storedToken = SessionDataLoader.getInstance().getAppId();
        Response<JsonObject> r = PaymentApiClient.getInstance().balanceRefillGpay(storedToken, buildBalanceBody(params));
        // Only a 2xx reply with a non-null body is parsed. Any other outcome, including a null
        // Response, falls through to the IOException at the end.
        if (r != null && r.isSuccessful()) {
            JsonObject response = r.body();
            if (response != null) {
                try {
                    JsonObject data = response.getAsJsonObject("data");

                    // Besides Gson's default skipping of static and transient fields, final fields
                    // are excluded too, so any final field of Refill is never filled from the
                    // reply.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(data, new TypeToken<Refill>(){}.getType());
                    return new CashlessTransaction(refill);

                } catch (JsonParseException | IllegalStateException e) {

                    // The parse error is only logged. Control then reaches the IOException below,
                    // so callers see one failure type for bad replies.
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Follows the same flow as requestCardRefill, but builds the "tips_by_order" body with
     * buildRefillBody and sends it through createGpayTipsTransaction. payToken is written only
     * when params carries no pay token of its own.
     */
    public static CashlessTransaction requestTokenRefill(GpayRefillTransactionParams params, String payToken) throws IOException {
        String storedToken = SessionDataLoader.getInstance().getAppId();
        Response<JsonObject> r = PaymentApiClient.getInstance().createGpayTipsTransaction(storedToken, buildRefillBody(params, payToken));

        if (r != null && r.isSuccessful()) {
            JsonObject response = r.body();
            if (response != null) {
                try {
                    JsonObject data = response.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(data, new TypeToken<Refill>(){}.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {

                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * создает UpdateParams для текущей транзакции без идентификатора заказа
     * @return null в случае отсутствия транзакции
     */
    @Nullable
    public static GpayTransactionUpdateParams createUpdateParams() {
        // Order id -1 marks that no order is attached. The transaction id comes from the
        // GpayTransaction currently held in PaymentManager's options, which is why a missing one
        // yields null instead of params.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        @Nullable GpayTransaction transaction = paymentOptions.getGPayTransaction();

        if (transaction == null)  {
            return null;
        }

        return new GpayTransactionUpdateParams(
                -1,
                transaction.getId(),
                SessionDataLoader.getInstance().getAppId()
        );
    }

    /**
     * создает {@link GpayTransactionCreationParams} для отправку запроса при оплате заказа по стоимости
     * @return {@link GpayTransactionCreationParams}
     */
    public static GpayTransactionCreationParams createCostPaymentParams() {
        // The amount comes from getCrewCost: the preliminary cost for the selected crew type, or
        // that type's minimum cost. The payment system is the literal "gpay", and the currency is
        // upper-cased, so "rub" becomes "RUB". The order id is 0 when no order is active.
        return new GpayTransactionCreationParams(
                getCrewCost(),
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "gpay",
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                getOrderId()
        );
    }

    /**
     * создает {@link GpayTransactionCreationParams} для отправку запроса при оплате заказа по произвольной сумме
     * @return {@link GpayTransactionCreationParams}
     */
    public static GpayTransactionCreationParams createSumPaymentParams() {
        // Differs from createCostPaymentParams only in the amount. getPaymentSum prefers the cash
        // sum, then the card sum, then the total.
        return new GpayTransactionCreationParams(
                getPaymentSum(),
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "gpay",
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                getOrderId()
        );
    }

    /**
     * создает {@link GpayTransactionUpdateParams} для транзакции активного заказа
     * @return null в случае отсутствия заказа или транзакции
     */
    @Nullable
    public static GpayTransactionUpdateParams createOrderUpdateParams() {
        // Both an active order and a stored transaction are needed. The result pairs the real
        // order id with the transaction id, which is what buildOrderPaymentBody needs, since it
        // accepts only positive ids.
        @Nullable CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order == null) return null;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        @Nullable GpayTransaction transaction = paymentOptions.getGPayTransaction();

        if (transaction == null) return null;

        return new GpayTransactionUpdateParams(
                order.getOrderId(),
                transaction.getId(),
                SessionDataLoader.getInstance().getAppId()
        );
    }

    /**
     * Создание транзакции.
     */
    public static GpayTransaction createGpayTransaction(final GpayTransactionCreationParams params, boolean accountBased) throws IOException {
        // Null params are rejected up front. buildCreationBody then validates the params and
        // builds the "order_payments" body, which requires a pay token only when accountBased is
        // true. The app id stored in params is sent as the request's first argument.
        if (params == null) throw new IllegalArgumentException("request params error");

        Response<JsonObject> r = PaymentApiClient.getInstance().createGpayTransaction(params.getAppId(), buildCreationBody(params, accountBased));

        if (r != null && r.isSuccessful()) {
            JsonObject response = r.body();
            if (response != null) {
                try {
                    // Unlike the refill methods, this uses get("data"). For a reply without "data"
                    // that returns null, and the chained call throws NullPointerException, which
                    // the catch below logs before the IOException is thrown.
                    JsonObject data = response.get("data").getAsJsonObject();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    GpayTransactionResponse transactionResponse = gson.fromJson(data, new TypeToken<GpayTransactionResponse>(){}.getType());
                    return new GpayTransaction(transactionResponse);
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException("payment_aggregator response error");
    }

    public static GpayRefillTransactionParams createRefillParams(PaymentOptions.GpayCardInfo cardInfo, String payToken, double cardSum) {
        // The body later built from these params by buildRefillBody takes its amount from cardSum.
        // Crew info is null here, while the client, card info and pay token are filled in.
        return new GpayRefillTransactionParams(
                getCrewCost(),
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                null, //crew info
                ClientInfoRepository.getInstance().getCurrentClient(),
                cardSum,
                cardInfo,
                null
        );
    }

    public static GpayTransactionCreationParams createSberPayCostParams() {
        // Math.max keeps the amount at least 1. A crew cost of 0, from no selected crew type or
        // from preliminary and minimum cost both being 0, is sent as 1, while 350 stays 350.
        double costForOrder = Math.max(1, getCrewCost());
        return new GpayTransactionCreationParams(
                costForOrder,
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "SberPay".toLowerCase(),
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                getOrderId()
        );
    }

    public static GpayTransactionCreationParams createSberPaySumParams() {
        // Same as createSumPaymentParams except for the lower-cased payment system string. No
        // minimum of 1 is applied to this sum.
        return new GpayTransactionCreationParams(
                getPaymentSum(),
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "SberPay".toLowerCase(),
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                getOrderId()
        );
    }

    public static GpayRefillTransactionParams createCrewRefillParams(PaymentOptions.GpayCardInfo cardInfo, String payToken, double cardSum, CrewInfo crewInfo, long receiverId) {
        // Like createRefillParams, but carries the given crew info and receiverId. When these
        // params reach buildBalanceBody, a receiverId of -1 is rejected.
        return new GpayRefillTransactionParams(
                getCrewCost(),
                GarlaVexManager.getInstance().getSelectedVtmKey(),
                AuthProvider.getInstance().getPhoneNumber(),
                ClientInfoRepository.getInstance().getCurrentEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getPaymentCurrency().toUpperCase(),
                SessionDataLoader.getInstance().getAppId(),
                crewInfo, //crew info
                ClientInfoRepository.getInstance().getCurrentClient(),
                cardSum,
                cardInfo,
                receiverId
        );
    }

    //=====================================PRIVATE=========================================================

    private static double getPaymentSum() {
        // The choice order is: a positive cash sum wins, otherwise a positive card sum, otherwise
        // the total. For example, cash 0, card 150 and total 400 give 150, while cash 100 and card
        // 150 give 100. Null options give 0.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            double cashSum =  paymentOptions.getCashSum();
            double cardSum =  paymentOptions.getCardSum();
            double costForOrder = paymentOptions.getTotalSum(); //По умолчанию, стоимость заказа

            if (cashSum > 0) {
                costForOrder = cashSum;
            } else if (cardSum > 0) {
                costForOrder = cardSum;
            }
            return costForOrder;
        }
        return 0;
    }

    private static long getOrderId() {
        // 0 stands for "no active order". It is still a value, so buildCreationBody, which skips
        // only a null id, sends it as order_id "0".
        @Nullable CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            return order.getOrderId();
        }
        return 0;
    }

    private static double getCrewCost() {
        @Nullable CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // With no selected crew type the cost is 0, which createSberPayCostParams then raises to
        // 1.
        if (crewType == null) {
            return 0;
        }
        @Nullable OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null) {
            OrderPreliminaryInfo.Cost costForGroup = orderPreliminaryInfo.getCostForCrewGroup(crewType);
            // A preliminary cost of exactly 0 counts as unknown and falls back to the crew type's
            // minimum cost. A cost of 0 with a minimum of 200 returns 200, and a cost of 350
            // returns 350.
            if (costForGroup.getCost() != 0) {
                return costForGroup.getCost();
            }
        }
        return crewType.getMinCost();
    }

    private static JsonObject buildRefillBody(GpayRefillTransactionParams params, String payToken) {
        if (TextUtils.isEmpty(params.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        // The pay token check passes if params has a non-empty token or the argument is non-null,
        // so an empty-string argument still passes and is sent as is.
        if (TextUtils.isEmpty(params.getPayToken()) && payToken == null) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(params.getPaymentSystem())) throw new IllegalArgumentException("empty payment system");

        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type",  "client");
        attributes.addProperty("taxi_id",     params.getVtmKey());
        attributes.addProperty("phone",       params.getPhone());
        attributes.addProperty("email",       params.getEmail());
        attributes.addProperty("payment_systems", params.getPaymentSystem());
        // The params token is written when present; otherwise the payToken argument is sent.
        attributes.addProperty("pay_token",       TextUtils.isEmpty(params.getPayToken()) ? payToken : params.getPayToken());
        // String.valueOf on a double always keeps a fraction part, so a card sum of 150 is sent as
        // "150.0".
        attributes.addProperty("amount",          String.valueOf(params.getCardSum()));
        attributes.addProperty("currency",        params.getCurrency());
        attributes.addProperty("account_id",      params.getAccountId());
        attributes.addProperty("order_id",        String.valueOf(params.getOrderId()));

        PaymentOptions.GpayCardInfo info = params.getGpayCardInfo();
        // The "info" object is added only when both card network and card details are present.
        // Otherwise the key is left out entirely instead of being sent as null.
        if (info != null && info.cardDetails != null && info.cardNetwork != null) {
            JsonObject infoJson = new JsonObject();
            infoJson.addProperty("cardNetwork", info.cardNetwork);
            infoJson.addProperty("cardDetails", info.cardDetails);
            attributes.add("info", infoJson);
        }

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);
        result.add("data", data);

        return result;
    }

    private static JsonObject buildCreationBody(GpayTransactionCreationParams params, boolean accountBased) {
        // A pay token is mandatory only for accountBased requests. Otherwise a null token reaches
        // addProperty, which writes it as JSON null.
        if (TextUtils.isEmpty(params.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(params.getPayToken()) && accountBased) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(params.getPaymentSystem())) throw new IllegalArgumentException("empty payment system");

        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type",  "client");
        attributes.addProperty("taxi_id",     params.getVtmKey());
        attributes.addProperty("phone",       params.getPhone());
        attributes.addProperty("email",       params.getEmail());
        attributes.addProperty("payment_systems", params.getPaymentSystem());
        attributes.addProperty("pay_token",       params.getPayToken());
        attributes.addProperty("amount",          String.valueOf(params.getSum()));
        attributes.addProperty("currency",        params.getCurrency());

        // order_id is left out only when params holds null. An id of 0 from getOrderId is still
        // sent.
        if (params.getOrderId() != null) {
            attributes.addProperty("order_id", String.valueOf(params.getOrderId()));
        }

        // Card info here comes from PaymentManager's shared options, not from params as in the
        // refill and balance builders. It reflects whatever card those options hold when the body
        // is built.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.getgPayCardInfo() != null && paymentOptions.getgPayCardInfo().cardDetails != null && paymentOptions.getgPayCardInfo().cardNetwork != null) {
            JsonObject infoJson = new JsonObject();
            infoJson.addProperty("cardNetwork", paymentOptions.getgPayCardInfo().cardNetwork);
            infoJson.addProperty("cardDetails", paymentOptions.getgPayCardInfo().cardDetails);
            attributes.add("info", infoJson);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        result.add("data", data);
        return result;
    }

    private static JsonObject buildOrderPaymentBody(long orderId) {
        // Only positive order ids are accepted. Zero and negative ids throw
        // IllegalArgumentException, so updateOrderPayment sends no request for them.
        if (orderId <= 0) throw new IllegalArgumentException("order id incorrect");

        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        // Long.toString gives the plain decimal id, so 1234 becomes "1234", with no fraction as in
        // the double amounts.
        attributes.addProperty("order_id", Long.toString(orderId));

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        result.add("data", data);
        return result;
    }

    private static JsonObject buildBalanceBody(GpayRefillTransactionParams params) {
        // Stricter than buildRefillBody: the pay token must be in params itself, with no fallback
        // argument, and a receiver id of -1 is rejected before any JSON is built.
        if (TextUtils.isEmpty(params.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(params.getPayToken())) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(params.getPaymentSystem())) throw new IllegalArgumentException("empty payment system");
        if (params.getReceiverId() == -1) throw new IllegalArgumentException("client info not exists");
        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type",  "client");
        attributes.addProperty("taxi_id",     params.getVtmKey());
        attributes.addProperty("phone",       params.getPhone());
        attributes.addProperty("email",       params.getEmail());
        attributes.addProperty("payment_systems", params.getPaymentSystem());
        attributes.addProperty("pay_token",       params.getPayToken());
        attributes.addProperty("amount",          String.valueOf(params.getCardSum()));
        attributes.addProperty("currency",        params.getCurrency());
        // The receiver id goes as text, so 77 becomes "77".
        attributes.addProperty("receiver_id",     String.valueOf(params.getReceiverId()));

        PaymentOptions.GpayCardInfo info = params.getGpayCardInfo();
        if (info != null && info.cardDetails != null && info.cardNetwork != null) {
            JsonObject infoJson = new JsonObject();
            infoJson.addProperty("cardNetwork", info.cardNetwork);
            infoJson.addProperty("cardDetails", info.cardDetails);
            attributes.add("info", infoJson);
        }

        data.addProperty("type", "balance_payments");
        data.add("attributes", attributes);
        result.add("data", data);

        return result;
    }

    /**
     * Обновление имеющейся транзакции.
     */
    public static boolean updateOrderPayment(final GpayTransactionUpdateParams params) throws IOException {
        // The body carries only the order id, while the payment id from params addresses the
        // transaction being updated.
        if (params == null) throw new IllegalArgumentException("request params error");

        Response<JsonObject> r = PaymentApiClient.getInstance().updateGpayTransaction(params.getAppId(), params.getPaymentId(), buildOrderPaymentBody(params.getOrderId()));
        // Success requires a 2xx reply whose raw code is exactly 204, so a 200 with content throws
        // IOException. Retrofit gives a null body for 204, so the method then returns true.
        if (r != null && r.isSuccessful() && r.raw().code() == 204) { //204 в случае успеха
            JsonObject response = r.body();
            return (response == null);
        }

        throw new IOException("payment_aggregator response error");
    }

    public static boolean cancelTransaction(final GpayTransactionUpdateParams params) throws IOException {
        // The transaction is addressed by payment id and no body is sent. The same 204-only rule
        // as updateOrderPayment applies, and any other outcome throws IOException.
        if (params == null) throw new IllegalArgumentException("request params error");

        Response<JsonObject> r = PaymentApiClient.getInstance().deleteGpayTransaction(params.getAppId(), params.getPaymentId());
        if (r != null && r.isSuccessful() && r.raw().code() == 204) { //204 в случае успеха
            JsonObject response = r.body();
            return (response == null);
        }

        throw new IOException("payment_aggregator response error");
    }

}
