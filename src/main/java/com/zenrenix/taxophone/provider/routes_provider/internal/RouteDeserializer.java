/*
 * Gson deserializer for RouteWrapper that reads the top-level "routes" array and parses each
 * non-null element with the inherited parseRoute. Routes that parseRoute rejects are left out, and
 * every return path yields a wrapper, with a new empty list for null, malformed or empty input.
 */
package com.zenrenix.taxophone.provider.routes_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RouteDeserializer extends BaseRouteParser implements JsonDeserializer<RouteWrapper> {

    @Override
    public RouteWrapper deserialize(JsonElement json,
                                    Type typeOfT,
                                    JsonDeserializationContext context) {
        if((null == json) || json.isJsonNull())
            return new RouteWrapper(new ArrayList<>());
        JsonObject jsonObject = (JsonObject) json;
        if(!jsonObject.isJsonObject() || !jsonObject.isJsonObject())
            return new RouteWrapper(new ArrayList<>());
        //routes
        JsonElement cacheElement = jsonObject.get("routes");
        // A missing, JSON null or non-array "routes" value also gives an empty wrapper.
        if((null == cacheElement) || cacheElement.isJsonNull() || !cacheElement.isJsonArray())
            return new RouteWrapper(new ArrayList<>());
        JsonArray cacheArray = cacheElement.getAsJsonArray();
        if((null == cacheArray) || cacheArray.isJsonNull() || !cacheArray.isJsonArray())
            return new RouteWrapper(new ArrayList<>());

        List<Route> routeArray = new ArrayList<>();
        int routesCount = cacheArray.size();
        // Elements are parsed in order, so the wrapper keeps the server's route order minus any
        // routes that failed.
        for(int i = 0; i < routesCount; i++) {
            JsonElement routeElement = cacheArray.get(i);
            if ((null == routeElement) || routeElement.isJsonNull())
                continue;
            JsonObject routeObject = (JsonObject) routeElement;
            Route route = parseRoute(routeObject);
            if (route != null)
                routeArray.add(route);
        }
        // For example, three routes all lacking "route_id" give an empty wrapper rather than null.
        return routeArray.isEmpty() ? new RouteWrapper(new ArrayList<>()) : new RouteWrapper(routeArray);
    }

}
