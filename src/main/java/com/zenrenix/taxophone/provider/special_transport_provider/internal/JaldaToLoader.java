/*
 * Fetches the two lists the special-transport order screen needs, both through the ApiClient
 * singleton: the available work types and the cars for an order bundle. Both methods run the same
 * checks in order: the HTTP response must exist and be successful, its body must be present, and
 * the body's integer "code" must be 0. Any failed check throws IOException. On success they map
 * the "data" object with Gson set to skip final, transient and static fields.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import retrofit2.Response;

public abstract class JaldaToLoader {
    /**
     * Returns the "data.order_bundle_types" array mapped element by element through
     * WorkTypeDeserializer into an ArrayList of WorkType; the list is raw, so callers cast its
     * elements.
     */
    public static List fetchWorkTypes(String authToken, String locale) throws IOException {
        List result = null;

        Response<JsonObject> response = ApiClient.getInstance().fetchOrderBundleTypes(authToken, locale);
        // A null response and a non-2xx status both fall to the outer else and throw with the same
        // message.
        if (response != null && response.isSuccessful()) {
            JsonObject rootObject = response.body();

            if (rootObject == null) {
                throw new IOException("response == null");
            }

            int code = rootObject.get("code").getAsInt();

            if (code == 0) {
                JsonElement orderBundleTypes = rootObject.get("data").getAsJsonObject()
                        .get("order_bundle_types");
                GsonBuilder builder = new GsonBuilder();
                // excludeFieldsWithModifiers replaces Gson's default exclusion of transient and
                // static fields, so final is listed with them to keep final fields out as well.
                Gson gson = builder.registerTypeAdapter(WorkType.class, new WorkTypeDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                result = gson.fromJson(orderBundleTypes.getAsJsonArray(), new TypeToken<ArrayList<WorkType>>() {}.getType());
            } else {
                throw new IOException("response == null or unsuccessful");
            }
        } else {
            throw new IOException("response == null or unsuccessful");
        }

        return result;
    }


    /**
     * Builds the request body with CrewTypeLookup.buildCarsForOrderRequest, then maps the whole
     * "data" object into a CarsForOrderBundleResponse and wraps it in a CarsForOrderBundle.
     */
    public static CarsForOrderBundle fetchCarsForOrder(String token, String locale) throws IOException {
        CarsForOrderBundle result = null;

        JsonObject parameters = CrewTypeLookup.buildCarsForOrderRequest();

        Response<JsonObject> response = ApiClient.getInstance().fetchCarsForOrderBundle(token, locale, parameters);
        if (response != null && response.isSuccessful()) {
            JsonObject rootObject = response.body();

            if (rootObject == null) {
                throw new IOException("response == null");
            }

            int code = rootObject.get("code").getAsInt();

            if (code == 0) {
                JsonElement carsForOrderBundle = rootObject.get("data").getAsJsonObject();
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                // No custom adapter is registered here, so the response model is filled by field
                // reflection alone.
                CarsForOrderBundleResponse bundleResponse = gson.fromJson(carsForOrderBundle, new TypeToken<CarsForOrderBundleResponse>(){}.getType());
                result = new CarsForOrderBundle(bundleResponse);
            } else {
                throw new IOException("response == null or unsuccessful");
            }
        } else {
            throw new IOException("response == null or unsuccessful");
        }

        return result;
    }
}
