/*
 * Parses a JSON object into a RouteWrapper through a Gson instance built once per parser, with the
 * route deserializer registered for that type.
 */
package routes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.routes_provider.internal.RouteDeserializer;
import com.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;

import java.lang.reflect.Modifier;

public class RouteParser {
    private final Gson gson;

    public RouteParser() {
        gson = new GsonBuilder()
                .registerTypeAdapter(RouteWrapper.class, new RouteDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
    }

    public RouteWrapper parseRoute(JsonObject jsonObject) {
        return gson.fromJson(jsonObject, RouteWrapper.class);
    }
}
