/*
 * Loads agreement text for the current access token and selected vtm key and returns the string at
 * "meta"."text". Failed responses, empty bodies and unexpected shapes all end in an IOException.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import app.log.AppLogger;

import app.payment3.PaymentApiClient;

import java.io.IOException;

import retrofit2.Response;

public abstract class CardTextLoader {

    public static String loadText() throws IOException {
        String token = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        Response<JsonObject> response = PaymentApiClient.getInstance().getAgreement(token, vtmKey);

        JsonObject jsonRoot;
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        jsonRoot = response.body();

        // A null body throws an IOException that is not caught here and leaves at once. Parse and
        // shape errors are logged first and then reach the final throw.
        try {
            if (jsonRoot == null) {
                throw new IOException();
            }

            JsonObject jsonData = jsonRoot.get("meta").getAsJsonObject();
            return jsonData.get("text").getAsString();

        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }
}
