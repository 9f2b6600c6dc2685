/*
 * Performs the client-info network calls through ApiClient: loading the account list, updating a
 * client, changing employees and paging account history. Each call turns a null or unsuccessful
 * Retrofit response, or a null body, into an IOException. It then branches on the integer "code"
 * field of the JSON body, where 0 means success and results are read from "data". Lists are parsed
 * with a Gson that skips final, transient and static fields.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import retrofit2.Response;

public abstract class ClientInfoLoader {

    /**
     * Returns a raw List whose elements are ClientInfo. Code 0 parses data.clients, 110 gives a
     * single default individual client, and any other code throws.
     */
    public static List loadClients(String authToken) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchClientInfo(authToken);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }

        JsonObject body = response.body();
        if (body == null) throw new IOException("common request error");

        // A body without a "code" field fails here with a runtime exception rather than an
        // IOException.
        int code = body.get("code").getAsInt();

        if (code == 0) {
            JsonElement clientsJsonElement = body.get("data").getAsJsonObject().get("clients");
            // Setting these modifiers replaces Gson's default exclusion of transient and static,
            // so both are listed again alongside final.
            List<ClientInfo> list = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create().fromJson(clientsJsonElement.getAsJsonArray(), new TypeToken<ArrayList<ClientInfo>>() {
                    }.getType());
            return list;
        } else if (code == 110) {
            // An anonymous ArrayList subclass with an initializer block, holding exactly one
            // ClientInfo.
            return new ArrayList<ClientInfo>() {
                {
                    add(getDefaultClientInfo());
                }
            };
        } else throw new IOException("common request error");
    }


    /**
     * Same as loadClients, except that code 100 returns an empty list instead of throwing.
     */
    public static List loadClientsAllowEmpty(String authToken) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchClientInfo(authToken);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }
        JsonObject body = response.body();
        if (body == null) throw new IOException("common request error");
        int code = body.get("code").getAsInt();
        if (code == 0) {
            JsonElement clientsJsonElement = body.get("data").getAsJsonObject().get("clients");
            List<ClientInfo> list = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create().fromJson(clientsJsonElement.getAsJsonArray(), new TypeToken<ArrayList<ClientInfo>>() {
                    }.getType());
            return list;
        } else if (code == 110) {
            return new ArrayList<ClientInfo>() {
                {
                    add(getDefaultClientInfo());
                }
            };
        } else if (code == 100) {
            return new ArrayList<ClientInfo>();
        } else throw new IOException("common request error");
    }

    static ClientInfo getDefaultClientInfo() {
        return createIndividualClient();
    }

    /**
     * Only the client type "individual" is set here; every other field keeps what the ClientInfo
     * constructor gives.
     */
    private static ClientInfo createIndividualClient() {
        final ClientInfo clientInfo = new ClientInfo();
        clientInfo.setClientType("individual");
        return clientInfo;
    }

    /**
     * Argument checks throw IllegalStateException before any request for an empty token, an empty
     * key or a null JsonObject. Code 0 returns true, and 152 throws an IOException whose message
     * is "152". Any other code returns false, so callers can tell the 152 case apart only by the
     * exception message.
     */
    public static boolean updateClient(String authToken, String garlaVexKey, JsonObject jsonObject) throws IOException {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalStateException("auth token cannot be empty");
        }
        if (TextUtils.isEmpty(garlaVexKey)) {
            throw new IllegalStateException("vtm key cannot be empty");
        }
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.isJsonObject()) {
            throw new IllegalStateException("client update param error");
        }

        Response<JsonObject> response = ApiClient.getInstance().updateClientInfo(authToken, garlaVexKey, jsonObject);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }
        JsonObject body = response.body();
        if (body == null) throw new IOException("common request error");
        int code = body.get("code").getAsInt();
        if (code == 0) {
            return true;
        } else if (code == 152) {
            throw new IOException(String.valueOf(152));
        } else {
            return false;
        }
    }

    /**
     * Sends through the changeEmployee endpoint and reports only whether code is 0; no data is
     * read.
     */
    public static boolean sendBooleanRequest(String authToken, JsonObject body) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().changeEmployee(authToken, body);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }
        JsonObject resultBody = response.body();
        if (resultBody == null) throw new IOException("common request error");
        int code = resultBody.get("code").getAsInt();
        return code == 0;
    }

    /**
     * Also uses changeEmployee, but on code 0 reads and returns data.employee_id; a nonzero code
     * is thrown as an IOException whose message is the code, for example code 5 gives "5".
     */
    public static int createEmployee(String authToken, JsonObject body) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().changeEmployee(authToken, body);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }

        JsonObject resultBody = response.body();
        if (resultBody == null) throw new IOException("common request error");

        int code = resultBody.get("code").getAsInt();

        if (code == 0) {
            final JsonObject data = resultBody.get("data").getAsJsonObject();
            return data.get("employee_id").getAsInt();
        } else {
            throw new IOException(String.valueOf(code));
        }
    }

    /**
     * Reads the token and the selected GarlaVex key itself. Throws IllegalStateException without a
     * token. Throws IllegalArgumentException for an empty token or key, a negative threshold,
     * limit or page, or a null kind. Zero values pass.
     */
    public static ArrayList<AccountHistoryItem> loadAccountHistory(AccountHistoryItem.AccountKind accountKind, int threshold, int limit, int page) throws IOException {
        if (!AuthProvider.getInstance().hasToken()) {
            throw new IllegalStateException("unauthorized access");
        }

        final String authToken = AuthProvider.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }
        final String garlaVexKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (garlaVexKey == null || garlaVexKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }
        if (threshold < 0) {
            throw new IllegalArgumentException("param incorrect");
        }
        if (limit < 0) {
            throw new IllegalArgumentException("param incorrect");
        }
        if (page < 0) {
            throw new IllegalArgumentException("param incorrect");
        }
        if (accountKind == null) {
            throw new IllegalArgumentException("param incorrect");
        }

        // The kind is sent as its enum ordinal, so reordering AccountHistoryItem.AccountKind
        // changes what is sent; for example, the first constant goes as "0".
        final String type = String.valueOf(accountKind.ordinal());
        final String thresholdValue = String.valueOf(threshold);
        final String limitValue = String.valueOf(limit);
        final String pageValue = String.valueOf(page);

        // All numbers go as strings; for example, threshold 0, limit 20 and page 1 become "0",
        // "20" and "1".
        Response<JsonObject> response = ApiClient.getInstance().fetchAccountOperationsHistory(authToken, type, thresholdValue, limitValue, pageValue, garlaVexKey);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("common request error");
        }
        JsonObject resultBody = response.body();
        if (resultBody == null) throw new IOException("common request error");
        int resultCode = resultBody.get("code").getAsInt();

        if (resultCode == 0) {
            JsonObject dataJsonObject = resultBody.get("data").getAsJsonObject();
            JsonElement accountOperations = dataJsonObject.get("account_operations");
            final JsonArray accountOperationsArray = accountOperations.getAsJsonArray();

            final GsonBuilder builder = new GsonBuilder();
            // Uses the same field exclusion as the client list parsing.
            final Gson gson = builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            final ArrayList<AccountHistoryItem> historyItems = gson.fromJson(accountOperationsArray, new TypeToken<ArrayList<AccountHistoryItem>>() {
            }.getType());
            return historyItems;
        } else {
            // Any nonzero code becomes a generic IOException, and the code itself is not kept.
            throw new IOException("common request error");
        }

    }
}
