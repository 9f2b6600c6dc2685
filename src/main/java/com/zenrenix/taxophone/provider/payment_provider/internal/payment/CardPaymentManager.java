/*
 * Static helpers that call the payment service through PaymentApiClient for order card payments,
 * balance refills, tips and device data. Each public method reads the session app id or takes a
 * token, builds a JSON body with one of the private build helpers, makes a synchronous call, and
 * maps a successful response to a model with Gson. Parse errors are logged, and in most methods
 * they end in an IOException. Order bodies read the active order from OrderController at call
 * time, so the right order must be active first. processPaymentAsync chains trackPaymentResult, a
 * 3 second delay and refreshPayment, which polls getPayment until the payment is no longer
 * pending.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.Meta;
import com.zenrenix.taxophone.provider.payment_provider.models.Refill;
import com.zenrenix.taxophone.provider.payment_provider.models.Tips;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import app.startup.SessionDataLoader;
import app.log.AppLogger;
import auth.AuthProvider;
import io.reactivex.Single;
import app.client.ClientInfoRepository;
import app.order.OrderController;
import app.util3.DisplayUtils;
import app.language.LanguageManager;
import app.payment3.PaymentApiClient;
import payment.PaymentSettings;
import payment.PaymentSelectionCache;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Declared abstract and holding only static methods, so it is used without instances.
 */
public abstract class CardPaymentManager {

    /**
     * Charges the card for the active order, using the session app id as the user id and sending
     * no initiator_id. Throws IllegalArgumentException before any network call when either id is
     * null or empty. Throws IOException when the response is missing, unsuccessful or cannot be
     * parsed.
     */
    public static CardPayment payWithCard(String cardId, double amount) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }
        if (cardId == null || cardId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }


        // Returns a Response directly, so the call runs synchronously on the calling thread. The
        // body's order_id reflects whichever order is active at this moment.
        Response<JsonObject> response = PaymentApiClient
                .getInstance()
                .payForOrder(cardId, userId, buildOrderPaymentBody(amount, null));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                // A parse failure is logged and then falls through to the IOException below.
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Payment request failed.
        throw new IOException();
    }

    /**
     * Authenticates the request with the passed appToken instead of the session app id. The
     * session app id is instead sent as initiator_id in the body.
     */
    public static CardPayment payWithCardForApp(String appToken, String cardId, double amount) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }
        if (appToken == null || appToken.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }
        if (cardId == null || cardId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }


        Response<JsonObject> response = PaymentApiClient
                .getInstance()
                .payForOrder(cardId, appToken, buildOrderPaymentBody(amount, userId));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Payment request failed.
        throw new IOException();
    }

    /**
     * Sends the confirm code for the given order. No arguments are checked here, so null ids go
     * straight to the API client.
     */
    public static CardPayment confirmPayment(String orderId, final String confirmCode) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient
                .getInstance()
                .confirmPayment(userId, orderId, buildConfirmBody(confirmCode));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Payment request failed.
        throw new IOException();
    }

    /**
     * Fetches a payment by id. While the service reports it as pending, this sleeps 10 seconds on
     * the calling thread and asks again using the id from the response. It returns only a payment
     * that is neither pending nor failed.
     */
    public static CardPayment getPayment(final String paymentId) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().getPayment(userId, paymentId);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                CardPayment payment = parsePayment(body);

                // Each pending answer adds one nested call. A payment that stays pending for 60
                // seconds means about six nested calls, with the caller blocked the whole time.
                if (payment.isPending()) {
                    // Wait before checking the status again.
                    Thread.sleep(10 * 1000);

                    // Recursively check the payment status until it is not pending.
                    return getPayment(payment.getPaymentId());
                } else if (payment.isFailed()) {
                    // IOException is not one of the caught types, so it propagates straight to the
                    // caller without being logged.
                    throw new IOException();
                } else {
                    return payment;
                }
            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Payment request failed.
        throw new IOException();
    }

    /**
     * Records the inward transaction, waits 3 seconds, then returns the actual payment resource.
     */
    public static Single<CardPayment> processPaymentAsync(CardPayment inwardTransaction) {
        // Nothing runs until something subscribes. trackPaymentResult runs on the subscribing
        // thread. By default, delay moves the rest onto RxJava's computation scheduler, where
        // refreshPayment's blocking polling runs, and an IOException from it reaches the
        // subscriber as an error.
        return Single
                .just(inwardTransaction)
                .map(CardPaymentManager::trackPaymentResult)
                .delay(3_000, TimeUnit.MILLISECONDS)
                .map(CardPaymentManager::refreshPayment);
    }

    /**
     * Asks the service to verify order creation for the payment owner. Unlike most calls here,
     * failure does not throw but returns CardPayment.getFake(), which trackPaymentResult and
     * refreshPayment pass through untouched.
     */
    public static CardPayment startOrderPayment(String appToken, double amount) {
        // For a family-member order this is the client's payment gate owner id rather than the
        // session app id.
        String userId = getPaymentOwnerId();

        Response<JsonObject> response = PaymentApiClient.getInstance().verifyOrderCreation(appToken, userId, buildOrderPaymentBody(amount, null));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Payment request failed.
        return CardPayment.getFake();
    }

    /**
     * Checks payment for order. In case of 404 and {@code skipIfNotFound} false returns fake payment.
     */
    public static CardPayment fetchOrderPayment(final CreatedOrder order, boolean skipIfNotFound) throws IOException {
        // order must be non-null, because its id is read below and sent as a decimal string.
        String userId = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().getPaymentByOrder(userId, String.valueOf(order.getOrderId()));

        // A success is parsed into a payment. A 404 whose trimmed message equals "Not Found",
        // ignoring case, returns a fake when skipIfNotFound is false. Every other case, including
        // a 404 with skipIfNotFound true, ends in IOException.
        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject body = response.body();

                try {
                    return parsePayment(body);
                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }

            } else if (!skipIfNotFound) {
                int code = response.code();
                // trim strips the leading line break shown in the comment below, so the equality
                // check can still match.
                String reason = response.message().trim();

                // reason can have the following format: "\r\nNot Found"
                if (code == 404 && reason.equalsIgnoreCase("Not Found")) {
                    // No payment by order.
                    return CardPayment.getFake();
                }
            }
        }

        // Request has failed.
        throw new IOException();
    }

    /**
     * Has the same outcomes as fetchOrderPayment, but the caller supplies the token instead of the
     * session app id. Both arguments are checked first, and an empty token or null order throws
     * IllegalArgumentException.
     */
    public static CardPayment findOrderPayment(String appToken, final CreatedOrder order, boolean skipIfNotFound) throws IOException {
        if (appToken == null || appToken.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }
        if (order == null) {
            throw new IllegalArgumentException("order null empty error");
        }

        Response<JsonObject> response = PaymentApiClient.getInstance()
                .getPaymentByOrder(appToken, String.valueOf(order.getOrderId()));

        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject body = response.body();

                try {
                    return parsePayment(body);
                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }

            } else if (!skipIfNotFound) {
                int code = response.code();
                String reason = response.message().trim();

                // reason can have the following format: "\r\nNot Found"
                if (code == 404 && reason.equalsIgnoreCase("Not Found")) {
                    // No payment by order.
                    return CardPayment.getFake();
                }
            }
        }

        // Request has failed.
        throw new IOException();
    }

    /**
     * Tops up the current client's balance through the given payment id, with the client's own id
     * as receiver_id. Throws IOException before any request when no client info is loaded.
     */
    public static CashlessTransaction createRefill(String id, double amount) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            throw new IOException("client info not exists");
        }

        Response<JsonObject> response = PaymentApiClient.getInstance()
                .balanceRefill(id, userId, buildBalancePaymentBody(amount, clientInfo.getId()));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    // Only the data object is read. Unlike getRefill and the tips methods, the
                    // response meta is ignored, so this refill gets no Meta attached.
                    final JsonObject data = body.getAsJsonObject("data");

                    // Gson skips Refill fields that are final, transient or static, so only plain
                    // instance fields are filled from the JSON.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    final Refill refill = gson.fromJson(data, new TypeToken<Refill>() {

                    }.getType());

                    return new CashlessTransaction(refill);

                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Checks one refill by id and rebuilds it the same way createRefill does. It also copies the
     * top-level meta object onto the refill.
     */
    public static CashlessTransaction getRefill(String refillId) throws IOException {
        String userId = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().balanceRefillCheck(userId, refillId);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    final JsonObject data = body.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    final Refill refill = gson.fromJson(data, new TypeToken<Refill>() {

                    }.getType());

                    final JsonObject meta = body.getAsJsonObject("meta");
                    Meta upContainerMeta = gson.fromJson(meta, new TypeToken<Meta>() {
                    }.getType());
                    // meta is optional. When it is missing, Gson yields null and the refill keeps
                    // whatever meta it already had.
                    if (upContainerMeta != null) {
                        refill.setMeta(upContainerMeta);
                    }

                    return new CashlessTransaction(refill);

                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Sends browser-like device data and maps the whole response body, not a data member, to
     * DeviceInfo. Any failure returns a new empty DeviceInfo instead of throwing.
     */
    public static DeviceInfo getDeviceInfo(String browserUserAgent) {
        String token = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().getDevices(token, buildDeviceInfoBody(browserUserAgent));
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            if (body != null) {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    final DeviceInfo deviceInfo = gson.fromJson(body, new TypeToken<DeviceInfo>() {

                    }.getType());

                    return deviceInfo;

                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
        return new DeviceInfo();
    }

    /**
     * Creates a tips transaction against the given payment id. The order and account ids come from
     * current app state at call time, not from arguments.
     */
    public static TipsTransaction createTips(String id, double amount) throws IOException {
        String token = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().createTipsTransaction(id, token, buildTipsBody(amount));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    final JsonObject data = body.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    final Tips tips = gson.fromJson(data, new TypeToken<Tips>() {

                    }.getType());

                    final JsonObject meta = body.getAsJsonObject("meta");
                    Meta upContainerMeta = gson.fromJson(meta, new TypeToken<Meta>() {
                    }.getType());
                    if (upContainerMeta != null) {
                        tips.setMeta(upContainerMeta);
                    }

                    // The meta copy above is optional, just as in getRefill. A missing meta leaves
                    // the tips object's own value in place.
                    return new TipsTransaction(tips);

                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Checks a tips transaction by id and rebuilds it the same way createTips does, including the
     * optional meta.
     */
    public static TipsTransaction getTips(String id) throws IOException {
        String token = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = PaymentApiClient.getInstance().checkTipsTransaction(id, token);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    final JsonObject data = body.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    final Tips tips = gson.fromJson(data, new TypeToken<Tips>() {

                    }.getType());

                    final JsonObject meta = body.getAsJsonObject("meta");
                    Meta upContainerMeta = gson.fromJson(meta, new TypeToken<Meta>() {
                    }.getType());
                    if (upContainerMeta != null) {
                        tips.setMeta(upContainerMeta);
                    }

                    return new TipsTransaction(tips);

                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Picks whose account pays. For a family-member active order with client info loaded, it
     * returns the client's gate owner id. Otherwise, including a family order with no client
     * cached, it returns the session app id.
     */
    private static String getPaymentOwnerId() {
        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();
        if (currentOrder != null && currentOrder.isFamilyMemberOrder()) {

            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo != null) {
                return clientInfo.getPaymentGateOwnerId();
            }
        }

        return SessionDataLoader.getInstance().getAppId();
    }

    /**
     * Returns 0 when no order is active, so the cache calls in trackPaymentResult then key on 0.
     */
    private static long getCurrentOrderId() {
        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();
        return currentOrder != null ? currentOrder.getOrderId() : 0;
    }

    /**
     * Side-effect step of processPaymentAsync. A real payment that has not failed has its id
     * remembered under the active order. A failed one clears both the cached id and the
     * in-progress mark for that order. Fake payments leave the cache untouched, and the input is
     * always returned unchanged.
     */
    private static CardPayment trackPaymentResult(CardPayment cardPayment) {
        if (!cardPayment.isFake()) {
            if (!cardPayment.isFailed()) {
                PaymentSelectionCache.saveCachedPaymentId(getCurrentOrderId(), cardPayment.getPaymentId());
            } else {
                PaymentSelectionCache.clearCachedPaymentId(getCurrentOrderId());
                PaymentSelectionCache.clearCardPaymentInProgress(getCurrentOrderId());
            }
        }
        return cardPayment;
    }

    /**
     * Replaces a real payment with its settled state by polling getPayment, which can block for
     * many 10 second rounds. A fake payment is returned as is, without any request.
     */
    private static CardPayment refreshPayment(CardPayment cardPayment) throws IOException {
        if (!cardPayment.isFake()) {
            return getPayment(cardPayment.getPaymentId());
        }

        return cardPayment;
    }

    // region: private

    private static JsonObject buildConfirmBody(final String confirmCode) {
        // The result has the shape {"meta":{"confirm_code":code}}, with no data member.
        JsonObject result = new JsonObject();

        JsonObject meta = new JsonObject();
        meta.addProperty("confirm_code", confirmCode);

        result.add("meta", meta);

        return result;
    }

    /**
     * Builds {data:{type:order_payments, attributes:{...}}}. For example, amount 150.5 with active
     * order 42 gives amount "150.5" and order_id "42". With no active order, addProperty with a
     * null string stores order_id as JSON null.
     */
    private static JsonObject buildOrderPaymentBody(double amount, String initiatorId) {
        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();

        JsonObject body = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject attributes = new JsonObject();

        final String orderIdInternal = currentOrder != null
                ? String.valueOf(currentOrder.getOrderId())
                : null;
        final String accountIdBO = AuthProvider.getInstance().getClientId();

        // Double.toString sends the amount as text and switches to exponent form for large values;
        // for example, 10000000.0 becomes "1.0E7".
        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "TaxoPhone autopayment by order");
        attributes.addProperty("order_id", orderIdInternal);
        attributes.addProperty("account_id", accountIdBO);

        // When no initiator is given, initiator_id is left out entirely rather than sent as null.
        if (null != initiatorId && !initiatorId.isEmpty()) {
            attributes.addProperty("initiator_id", initiatorId);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * Uses the same envelope as the order body but with type balance_payments. The receiver's
     * numeric id is sent as a string, with no order or account fields.
     */
    private static JsonObject buildBalancePaymentBody(double amount, int receiverId) {
        JsonObject body = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject attributes = new JsonObject();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "TaxoPhone autopayment by order");
        attributes.addProperty("receiver_id", Integer.toString(receiverId));

        data.addProperty("type", "balance_payments");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * Wraps the info object under data with no type field. The time-zone offset and screen sizes
     * are sent as strings, while color_depth and java_enabled are fixed number and boolean values.
     */
    private static JsonObject buildDeviceInfoBody(String browserUserAgent) {
        JsonObject body = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject info = new JsonObject();

        info.addProperty("user_agent", browserUserAgent);
        info.addProperty("tz", String.valueOf(TaxophoneTimeZone.CURRENT.getOffset()));
        info.addProperty("color_depth", 24);
        info.addProperty("screen_height", String.valueOf(DisplayUtils.getScreenHeight()));
        info.addProperty("screen_width", String.valueOf(DisplayUtils.getScreenWidth()));
        info.addProperty("language", getLanguageTag());
        info.addProperty("java_enabled", false);
        info.addProperty("accept_header", "text/html");

        data.add("info", info);

        body.add("data", data);

        return body;
    }

    /**
     * Carries the same attributes as an order payment but without initiator_id, and uses type
     * tips_by_order. order_id becomes JSON null when no order is active.
     */
    private static JsonObject buildTipsBody(double amount) {
        JsonObject body = new JsonObject();

        JsonObject data = new JsonObject();

        JsonObject attributes = new JsonObject();

        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();
        final String orderIdInternal = currentOrder != null
                ? String.valueOf(currentOrder.getOrderId())
                : null;
        final String accountIdBO = AuthProvider.getInstance().getClientId();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "TaxoPhone autopayment by order");
        attributes.addProperty("order_id", orderIdInternal);
        attributes.addProperty("account_id", accountIdBO);

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * Each call builds a fresh Gson whose CardPayment mapping is done by CardPaymentDeserializer.
     * The JsonParseException or IllegalStateException coming out of fromJson is what every caller
     * above catches and logs.
     */
    private static CardPayment parsePayment(JsonObject body) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new CardPaymentDeserializer()) // Use custom payment deserializer
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        return gson.fromJson(body, CardPayment.class);
    }

    /**
     * Returns a BCP 47 tag such as en-US, built from the locale LanguageManager reports as
     * current.
     */
    private static String getLanguageTag() {
        return LanguageManager.getInstance().getCurrentLocale().toLanguageTag();
    }

    // endregion: private
}
