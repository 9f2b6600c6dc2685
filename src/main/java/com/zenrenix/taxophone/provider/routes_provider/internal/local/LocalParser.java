/*
 * Converts between JSON objects read from disk and the route-provider wrapper models, and back to
 * JSON text. Each parse method accepts only a non-null JSON object and hands it to one shared Gson
 * instance. Any other input gives null, or 0 for the version. LocalRouteCache passes file contents
 * in and writes the serialized text out.
 */
package com.zenrenix.taxophone.provider.routes_provider.internal.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.BaseWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

import java.lang.reflect.Type;

public class LocalParser {
    private final Gson gson;

    public LocalParser() {
        gson = new GsonBuilder().create();
    }

    public DayTypeWrapper parseDayTypes(JsonObject json) {
        // A null json, which readJson returns for a missing or unparsable file, skips Gson and
        // yields null.
        if ((json != null) && !json.isJsonNull() && json.isJsonObject()) {
            final Type typeOfDayTypes = new TypeToken<DayTypeWrapper>() {
            }.getType();
            return gson.fromJson(json, typeOfDayTypes);
        }

        return null;
    }

    /**
     * Deserializes only the BaseWrapper part, and Gson ignores the payload keys it has no field
     * for, so any of the three cached files can be checked this way. A null input and a null Gson
     * result both give 0.
     */
    public int parseVersion(JsonObject json) {
        if ((json != null) && !json.isJsonNull() && json.isJsonObject()) {
            final Type type = new TypeToken<BaseWrapper>() {
            }.getType();
            final BaseWrapper result = gson.fromJson(json, type);

            if (result != null) {
                return result.getVersion();
            }
        }

        return 0;
    }

    public RouteWrapper parseRoutes(JsonObject json) {
        if ((json != null) && !json.isJsonNull() && json.isJsonObject()) {
            final Type type = new TypeToken<RouteWrapper>() {
            }.getType();
            return gson.fromJson(json, type);
        }

        return null;
    }

    public StopsWrapper parseStops(JsonObject json) {
        if ((json != null) && !json.isJsonNull() && json.isJsonObject()) {
            final Type type = new TypeToken<StopsWrapper>() {
            }.getType();
            return gson.fromJson(json, type);
        }

        return null;
    }

    /**
     * Uses the same Gson instance as the parse methods, so the text reads back through them; a
     * null wrapper serializes to the text null.
     */
    public String serializeDayTypes(DayTypeWrapper wrapper) {
        return gson.toJson(wrapper);
    }

    public String serializeStops(StopsWrapper wrapper) {
        return gson.toJson(wrapper);
    }

    public String serializeRoutes(RouteWrapper wrapper) {
        return gson.toJson(wrapper);
    }
}
