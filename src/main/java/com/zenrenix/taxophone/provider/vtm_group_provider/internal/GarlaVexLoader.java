/*
 * Network side of group loading. pingServer probes the group route and can report the outcome to
 * NetworkStatusHandler. loadGarlaVex fetches the group JSON and then parses it. Both steps log
 * their failures and turn them into a bare IOException, except that a response code of 4 raises
 * NoVtmKeyException.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import api.ApiClient;

import app.log.AppLogger;
import app.session2.NetworkStatusHandler;
import app.garlavex.GarlaVexManager;

import java.io.IOException;
import java.lang.reflect.Modifier;

import network.RouterClient;

import retrofit2.Response;

public abstract class GarlaVexLoader {

    /**
     * Any Throwable is caught and logged, and the method returns false; true only for a non-null
     * successful response. NetworkStatusHandler hears about the response or the error only when
     * the flag is set.
     */
    public static boolean pingServer(boolean canUpdateNetworkHandler) {
        boolean result = false;
        try {
            Response response = RouterClient.getInstance().fetchGroupRoute();

            if (canUpdateNetworkHandler) {
                NetworkStatusHandler.getInstance().onResponse(response);
            }

            if ((response != null) && response.isSuccessful()) {
                result = true;
            }
        } catch (Throwable t) {
            if (canUpdateNetworkHandler) {
                NetworkStatusHandler.getInstance().onConnectionError(t);
            }
            AppLogger.getInstance().logException(t);
        }
        return result;
    }

    public static GarlaVexInfo loadGarlaVex() throws IOException {
        JsonElement json = fetchGroupJson();
        GarlaVexInfo groupInfo = parseGarlaVex(json);

        return groupInfo;
    }

    /**
     * A null response, a null body, an unsuccessful status or any exception all end in the same
     * IOException with no message.
     */
    private static JsonElement fetchGroupJson() throws IOException {
        try {
            Response<JsonElement> response = ApiClient.getInstance().fetchGarlaVex();

            if (response != null && response.body() != null && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    private static GarlaVexInfo parseGarlaVex(JsonElement element) throws IOException {
        if (element == null) {
            throw new IOException();
        }

        // Checked before the try block, so this exception reaches the caller as it is instead of
        // being logged and replaced by IOException.
        if (element.isJsonObject() && element.getAsJsonObject().get("code").getAsInt() == 4) {
            throw new GarlaVexManager.NoVtmKeyException();
        }

        try {
            // A new Gson is built on each parse. CityInfo goes through CityInfoDeserializer, and
            // final, transient and static fields are skipped.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(CityInfo.class, new CityInfoDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            // The group must sit at data.group; a missing level throws and is reported as
            // IOException.
            return gson.fromJson(element.getAsJsonObject().getAsJsonObject("data").getAsJsonObject("group"), GarlaVexInfo.class);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            throw new IOException();
        }
    }

}
