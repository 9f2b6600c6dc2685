/*
 * Fetches suggestions from AllaLinGeocoder.suggest and parses them with the same parser as forward
 * search, so both produce items of the same shape.
 */
package app.allalin;

import com.google.gson.JsonObject;

import app.geocoder.api.AllaLinGeocoder;
import app.log.AppLogger;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Suggest search through the 2GIS API, parsed like forward search results.
 */
public abstract class AllaLinSuggestions {

    private static final AllaLinParser parser = new AllaLinParser();

    private static JsonObject request(
            String query, String regionId, String pageSize, String key,
            String location, String viewpoint1, String viewpoint2) {

        Response<JsonObject> response =
                AllaLinGeocoder.getInstance().suggest(query, regionId, pageSize, key, location, viewpoint1, viewpoint2);

        // A null response, a null body or a non-2xx status becomes null after a debug log.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            AppLogger.getInstance().debugTagged(AllaLinSuggestions.class, "DOUBLE_GIS_API",
                    "response или response.body null");
            return null;
        }

        return response.body();
    }

    public static ArrayList search(
            String query, String regionId, String pageSize, String key,
            String location, String viewpoint1, String viewpoint2) {
        JsonObject json = request(query, regionId, pageSize, key, location, viewpoint1, viewpoint2);
        // On failure parseItems yields an empty list, so this never returns null; the result is
        // copied into a new ArrayList.
        return new ArrayList<>(parser.parseItems(json));
    }

}
