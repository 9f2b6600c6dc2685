/*
 * Makes the network calls for a user's order history through the ApiClient singleton: loading the
 * list and deleting one order. Both calls check their inputs first, then send the request. They
 * accept a reply only when the JSON envelope's "code" is 0. Every rejected case is reported as an
 * IOException, so callers deal with a single checked error type. Loading requires the AuthProvider
 * singleton to hold a token, while deletion takes the auth key as an argument.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderStateRepository;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import app.log.AppLogger;

import retrofit2.Response;

public abstract class OrdersHistoryLoader {

    /**
     * Returns a raw List whose elements are OrdersHistoryItem, read from the "orders" array inside
     * the "data" object of the reply.
     */
    @NonNull
    public static List loadOrdersHistory(@Nullable String updatedAt, boolean skipFavourites,
                                         @Nullable String favouritesUpdatedAt, int adminId) throws IOException {
        if (!AuthProvider.getInstance().hasToken()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response =
                ApiClient.getInstance().fetchOrdersHistory(updatedAt, skipFavourites, favouritesUpdatedAt, adminId);

        // A null response and any unsuccessful HTTP status are both reported as an IOException
        // without a message.
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseRoot = response.body();
        if (responseRoot == null) {
            throw new IOException();
        }

        // A successful HTTP reply can still carry an error, and any non-zero "code" is rejected
        // here.
        int responseCode = responseRoot.get("code").getAsInt();
        if (responseCode != 0) {
            throw new IOException();
        }

        JsonArray ordersArray = responseRoot.get("data").getAsJsonObject().get("orders").getAsJsonArray();
        // Setting excluded modifiers replaces Gson's default exclusions, so final fields are
        // skipped in addition to transient and static ones.
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(ordersArray, new TypeToken<ArrayList<OrdersHistoryItem>>(){}.getType());
    }

    /**
     * An order id of 15 gives {"order_id":15}. A null item or an id of 0 or below gives an empty
     * object {}. Null is returned only when a JsonSyntaxException is caught and logged.
     */
    @Nullable
    private static JsonObject buildOrderIdJson(@Nullable OrdersHistoryItem historyItem) {
        try {
            JsonObject orderIdJson = new JsonObject();
            if (historyItem == null) {
                return orderIdJson;
            }

            long orderId = historyItem.getOrderId();
            if (orderId > 0) {
                orderIdJson.addProperty("order_id", orderId);
            }

            return orderIdJson;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * The request body is built before the key is checked, and a null or empty key stops the call
     * with an IOException before any request is sent.
     */
    public static void deleteOrderFromHistory(@Nullable String authKey, @Nullable OrdersHistoryItem historyItem) throws IOException {
        JsonObject orderIdJson = buildOrderIdJson(historyItem);

        if (authKey == null || authKey.isEmpty()) {
            AppLogger.getInstance().debug(OrderStateRepository.class, "Не удается выполнить " +
                    "удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }

        Response<JsonObject> response = ApiClient.getInstance().deleteOrderFromHistory(authKey, orderIdJson);

        // A missing response or body is reported with the same message used for bad parameters.
        if (response == null || response.body() == null) {
            AppLogger.getInstance().debug(OrderStateRepository.class, "Не удается выполнить " +
                    "удаление заказа из истории, response или response.body = null");
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }

        // The IOException thrown for a non-zero code passes through, because the catch below
        // handles only JSON parse errors and IllegalStateException. Those two errors, raised while
        // reading "code" as an int, are logged and rethrown as an IOException with the same
        // message.
        try {
            JsonObject responseRoot = response.body();
            int responseCode = responseRoot.get("code").getAsInt();
            if (responseCode != 0) {
                throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
            }
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }
    }
}
