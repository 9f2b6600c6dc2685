/*
 * Writes a ListRequirements in the same shape that ListRequirementsDeserializer reads:
 * {"timestamp": ..., "data": {"crew_props": [...]}}. Each requirement is serialized through the
 * context, so the calling Gson's handling of Requirement decides which fields appear.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.lang.reflect.Type;

public class ListRequirementsSerializer implements JsonSerializer<ListRequirements>
{
  @Override
  public JsonElement serialize(ListRequirements src, Type typeOfSrc, JsonSerializationContext context)
  {
    return serializeRequirements(src, typeOfSrc, context);
  }

  public JsonElement serializeRequirements(ListRequirements src, Type typeOfSrc, JsonSerializationContext context)
  {
    JsonObject result = new JsonObject();
    result.addProperty(KEY_BACKEND_TIMESTAMP, src.getTimestamp());
    JsonArray jsonRequirements = new JsonArray();
    // The requirements list must be non-null. An empty list produces an empty crew_props array.
    for (Requirement requirement : src.getRequirements())
      jsonRequirements.add(context.serialize(requirement));

    JsonObject data = new JsonObject();
    data.add("crew_props", jsonRequirements);
    result.add(KEY_BACKEND_DATA, data);
    return result;
  }

  private static final String KEY_BACKEND_TIMESTAMP = "timestamp";
  private static final String KEY_BACKEND_DATA = "data";
}
