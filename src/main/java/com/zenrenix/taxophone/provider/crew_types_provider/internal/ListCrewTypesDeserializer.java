/*
 * Turns a crew-type response into a ListCrewTypes holding the response timestamp and the list
 * parsed from data.crew_groups. The timestamp is optional, while data and crew_groups must both be
 * present. The entries are parsed by a separately built Gson, so no adapter registered on the
 * calling Gson, this one included, applies to them.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ListCrewTypesDeserializer implements JsonDeserializer<ListCrewTypes> {

    @Override
    public ListCrewTypes deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) {
        JsonObject tmp = json.getAsJsonObject();
        long timestamp;
        // A response with no "timestamp" key gets -1.
        if (tmp.get("timestamp") != null) {
            timestamp = tmp.get("timestamp").getAsLong();
        } else {
            timestamp = -1;
        }
        // If either key is absent, get returns null and the chained call throws.
        JsonObject data = tmp.get("data").getAsJsonObject();
        JsonArray crewGroup = data.get("crew_groups").getAsJsonArray();
        // Gson skips transient and static fields by default, and this builder adds final ones too,
        // so final fields of CrewType are not filled from JSON.
        Gson gson = new GsonBuilder().
                excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        ArrayList<CrewType> crewTypes = gson.fromJson(crewGroup, new TypeToken<ArrayList<CrewType>>() {
        }.getType());
        return new ListCrewTypes(timestamp, crewTypes);
    }

}
