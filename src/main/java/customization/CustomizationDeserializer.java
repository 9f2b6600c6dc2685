/*
 * Reads a Customization from JSON by taking its timestamp and keeping the data object as raw JSON.
 * It reads the same two keys the serializer writes.
 */
package customization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import java.lang.reflect.Type;

public class CustomizationDeserializer implements JsonDeserializer<Customization> {
	@Override
	public Customization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject jsonObject = json.getAsJsonObject();
		// A missing key gives -1. An explicit JSON null arrives as JsonNull, not null, and
		// getAsLong throws on it.
		long timestamp = jsonObject.get("timestamp") != null ? jsonObject.get("timestamp").getAsLong() : -1;

		JsonObject jsonData = jsonObject.getAsJsonObject("data");

		return new Customization(timestamp, jsonData);
	}
}
