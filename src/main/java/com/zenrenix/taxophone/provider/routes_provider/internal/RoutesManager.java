/*
 * Fetches route data for the selected vtm key from the server through ApiClient. Each public
 * method repeats the same steps: require a non-empty access token from AuthProvider, a non-empty
 * group key from the virtual_services_list_key string resource and a non-empty selected vtm key
 * from GarlaVexManager, call one ApiClient endpoint with them, then unwrap a body shaped as
 * {"code":..., "data":{...}}. A code of 0 means success; a missing response or body, a non-zero
 * code or a caught JSON error ends in an IOException, while failed preconditions throw
 * IllegalArgumentException before any request. Stops and day types are mapped from JSON with Gson,
 * whereas routes go to the RouteParser held by the instance.
 */
package com.zenrenix.taxophone.provider.routes_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;

import api.ApiClient;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

import retrofit2.Response;

import routes.RouteParser;

import app.garlavex.GarlaVexManager;

public class RoutesManager {
    /**
     * Created once per manager and reused by every getRoutes call.
     */
    private final RouteParser client;

    public RoutesManager() {
        this.client = new RouteParser();
    }

    /**
     * Returns the stops listed under data.route_stops.
     */
    public List<Stop> getStops() throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        if((authToken == null) || authToken.isEmpty())
            throw new IllegalArgumentException("authToken cannot be null");
        // The group key comes from a string resource, so it is the same for every call; only an
        // empty string is rejected.
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if(groupKey.isEmpty())
            throw new IllegalArgumentException("group key cannot be null");
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if((vtmKey == null) || vtmKey.isEmpty())
            throw new IllegalArgumentException("VtmKey cannot be null");
        Response<JsonObject> response = ApiClient.getInstance().fetchRouteStops(authToken,vtmKey,groupKey);
        if((response != null) && (response.body() != null)) {
            JsonObject content = response.body();
            try {
                int code = content.get("code").getAsInt();
                if(0 == code) {
                    JsonObject data = content.get("data").getAsJsonObject();
                    JsonArray stopsArray = data.get("route_stops").getAsJsonArray();
                    Type stopsType = new TypeToken<ArrayList<Stop>>(){}.getType();
                    // excludeFieldsWithModifiers replaces Gson's default exclusions, so final,
                    // transient and static fields of Stop are not filled from JSON; only its other
                    // fields are set.
                    Gson stopsGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    return stopsGson.fromJson(stopsArray, stopsType);
                } else
                    throw new IOException(String.valueOf(code));

            } catch (JsonParseException | IllegalStateException e) {
                // Parse failures are only logged; control then falls through to the generic
                // IOException below.
                AppLogger.getInstance().logException(e);
            }
        }
        // Reached for a null response, a null body, or a logged parse failure.
        throw new IOException("request error");
    }

    /**
     * Hands the whole data object to client.parseRoute; a non-zero code is not thrown here but
     * leaves the try and ends in the generic request error.
     */
    public RouteWrapper getRoutes() throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        if((authToken == null) || authToken.isEmpty())
            throw new IllegalArgumentException("authToken cannot be null");
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if(groupKey.isEmpty())
            throw new IllegalArgumentException("group key cannot be null");
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if((vtmKey == null) || vtmKey.isEmpty())
            throw new IllegalArgumentException("VtmKey cannot be null");
        Response<JsonObject> response = ApiClient.getInstance().fetchRoutes(authToken,vtmKey,groupKey);
        if((response != null) && (response.body() != null)) {
            JsonObject content = response.body();
            try {
                int code = content.get("code").getAsInt();
                if(0 == code) {
                    JsonObject data = content.get("data").getAsJsonObject();
                    // A null result from parseRoute is returned as is.
                    return client.parseRoute(data);
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException("request error");
    }

    /**
     * Returns the integer under data.routes_version.
     */
    public int getRoutesVersion() throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        if((authToken == null) || authToken.isEmpty())
            throw new IllegalArgumentException("authToken cannot be null");
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if(groupKey.isEmpty())
            throw new IllegalArgumentException("group key cannot be null");
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if((vtmKey == null) || vtmKey.isEmpty())
            throw new IllegalArgumentException("VtmKey cannot be null");
        Response<JsonObject> response = ApiClient.getInstance().fetchRoutesVersion(authToken,vtmKey,groupKey);
        if((response != null) && (response.body() != null)) {
            JsonObject content = response.body();
            try {
                int code = content.get("code").getAsInt();
                if(0 == code) {
                    JsonObject data = content.get("data").getAsJsonObject();
                    // A missing routes_version key makes get return null, so the next line throws
                    // a NullPointerException, which the catch does not cover and which reaches the
                    // caller unchanged.
                    JsonElement version = data.get("routes_version");
                    return version.getAsInt();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException("request error");
    }

    /**
     * Same flow as getStops for data.work_calendar_day_types, with an identical Gson setup and
     * DayType as the element type, except that a non-zero code ends in the generic request error
     * instead of carrying the code.
     */
    public List<DayType> getDayTypes() throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        if((authToken == null) || authToken.isEmpty())
            throw new IllegalArgumentException("authToken cannot be null");
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if(groupKey.isEmpty())
            throw new IllegalArgumentException("group key cannot be null");
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if((vtmKey == null) || vtmKey.isEmpty())
            throw new IllegalArgumentException("VtmKey cannot be null");
        Response<JsonObject> response = ApiClient.getInstance().fetchWorkCalendarDayTypes(authToken,vtmKey,groupKey);
        if((response != null) && (response.body() != null)) {
            JsonObject content = response.body();
            try {
                int code = content.get("code").getAsInt();
                if(0 == code) {
                    JsonObject data = content.get("data").getAsJsonObject();
                    JsonArray typesArray = data.get("work_calendar_day_types").getAsJsonArray();
                    Type stopsType = new TypeToken<ArrayList<DayType>>(){}.getType();
                    Gson stopsGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    return stopsGson.fromJson(typesArray, stopsType);
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        throw new IOException("request error");
    }
}
