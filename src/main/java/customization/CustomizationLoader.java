/*
 * Fetches the customization through the API client and parses it, turning every unsuccessful
 * outcome into an IOException.
 */
package customization;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import java.io.IOException;

import api.ApiClient;
import app.parser.CrewTypesParser;
import retrofit2.Response;

public abstract class CustomizationLoader {
	public static Customization fetchCustomization() throws IOException {
		Response<JsonObject> response = ApiClient.getInstance().fetchCustomization();

		if (response != null && response.body() != null && response.isSuccessful()) {
			JsonObject responseBody = response.body();
			// Only code 0 is parsed; any other code falls through to the IOException below.
			if (responseBody.get("code").getAsInt() == 0) {
				return new CrewTypesParser().parseCustomization(responseBody);
			}
		}

		throw new IOException();
	}
}
