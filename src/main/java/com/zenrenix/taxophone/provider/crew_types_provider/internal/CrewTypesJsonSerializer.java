/*
 * Converts a ListCrewTypes into a JSON object with a timestamp and a data object holding the
 * crew_groups array.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.lang.reflect.Type;

public class CrewTypesJsonSerializer implements JsonSerializer<ListCrewTypes> {

  @Override
  public JsonElement serialize(ListCrewTypes src, Type typeOfSrc, JsonSerializationContext context) {
    return serializeCrewTypes(src, typeOfSrc, context);
  }

  public JsonElement serializeCrewTypes(ListCrewTypes src, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject response = new JsonObject();
    response.addProperty("timestamp", src.getTimestamp());
    JsonArray crewTypesArray = new JsonArray();
    // Each item is serialized through the context, so any adapter registered for CrewType shapes
    // the elements; the output keeps list order.
    for (CrewType crewType : src.getCrewTypes()) {
      crewTypesArray.add(context.serialize(crewType));
    }
    JsonObject data = new JsonObject();
    data.add("crew_groups", crewTypesArray);
    response.add("data", data);
    return response;
  }
}
