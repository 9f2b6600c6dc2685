/*
 * Writes a Customization as a JSON object holding its timestamp and raw data node, the shape the
 * deserializer reads back.
 */
package customization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import java.lang.reflect.Type;

public class CustomizationSerializer implements JsonSerializer<Customization> {
	public JsonElement serializeCustomization(Customization customization, Type typeOfSrc,
											  JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		// A timestamp of -1, which the deserializer sets when the key is missing, is written back
		// as -1.
		json.addProperty("timestamp", customization.getTimestamp());
		json.add("data", customization.getJsonDataNode());
		return json;
	}

	@Override
	public JsonElement serialize(Customization src, Type typeOfSrc, JsonSerializationContext context) {
		// Delegates to the public method, which callers can also invoke without Gson.
		return serializeCustomization(src, typeOfSrc, context);
	}
}
