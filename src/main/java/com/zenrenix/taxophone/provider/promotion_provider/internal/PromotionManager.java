/*
 * Fetches the promo codes attached to a client from the server and turns them into CodeResponse
 * objects. fetchPromoCodes checks the id and access token first, then makes a blocking API call.
 * Each failure throws a plain Exception with a message. It is a static method on an abstract
 * class, so it is called without an instance.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;

import auth.AuthProvider;

import api.ApiClient;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public abstract class PromotionManager {

    public static List<CodeResponse> fetchPromoCodes(int clientId) throws Exception {

        if (clientId <= 0) throw new Exception("Client id cannot be less than 1");

        AuthProvider authProvider = AuthProvider.getInstance();
        String authToken = authProvider.getAccessToken();

        if (authToken == null || authToken.isEmpty()) {
            throw new Exception("Auth token cannot be empty");
        }

        Response<JsonObject> response = ApiClient.getInstance().fetchClientPromoCodes(authToken, clientId);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new Exception("Common request error");
        }

        JsonObject responseBody = response.body();

        int errorCode = responseBody.get("code").getAsInt();

        // Code 110 gives an empty list. Every other code, including 0, goes on to read
        // data.promo_codes.
        if (errorCode == 110) {
            // при коде 110 возвращаем пустой список
            return new ArrayList<>();
        }

        JsonObject data = responseBody.get("data").getAsJsonObject();
        JsonArray codes = data.get("promo_codes").getAsJsonArray();

        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();
        // The whole promo_codes array is read into an ArrayList in one call, skipping final,
        // transient and static fields.
        Type type = new TypeToken<ArrayList<CodeResponse>>() {
        }.getType();

        return gson.fromJson(codes, type);
    }
}
