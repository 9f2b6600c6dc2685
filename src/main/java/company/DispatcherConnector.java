/*
 * Asks the server to connect the current client with a dispatcher and reports the outcome through
 * exceptions. connectToDispatcher checks the id and needs a non-empty access token from
 * AuthProvider. It then wraps the id in a JSON body and calls ApiClient, and it returns normally
 * only when the response body carries "code" 0.
 */
package company;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderStateRepository;

import auth.AuthProvider;

import app.log.AppLogger;

import java.io.IOException;

import retrofit2.Response;

import api.ApiClient;

public class DispatcherConnector {

    private JsonObject buildClientIdRequest(long clientId) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("client_id", clientId);
            return jsonObject;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * An id of 0 or less throws IllegalArgumentException before any network call.
     */
    public void connectToDispatcher(int dispDriverId) throws IOException {
        if (dispDriverId <= 0) {
            throw new IllegalArgumentException("Не удается выполнить запрос соеденения с диспетчером, параметры не корректны");
        }

        String key = AuthProvider.getInstance().getAccessToken();
        if (key != null && !key.isEmpty()) {
            // The id is sent under the "client_id" key, widened to long.
            JsonObject requestBody = buildClientIdRequest(dispDriverId);
            if (requestBody != null) {
                Response<JsonObject> response = ApiClient.getInstance().connectClientAndDispatcher(key, requestBody);
                if (response != null && response.body() != null) {
                    JsonObject jsonResponse = response.body();
                    try {
                        int responseCode = jsonResponse.get("code").getAsInt();
                        if (responseCode == 0) {
                            return;
                        }
                    } catch (JsonParseException | IllegalStateException e) {
                        AppLogger.getInstance().logException(e);
                    }
                }
            } else {
                AppLogger.getInstance().debug(OrderStateRepository.class, "Не удается выполнить запрос соеденения с диспетчером, response или response.body null");
            }
        } else {
            AppLogger.getInstance().debug(OrderStateRepository.class, "Не удается выполнить запрос соеденения с диспетчером, отсутсвуют необходимые параметры");
        }

        // Every path that did not return ends here: a missing token, a null response or body, a
        // nonzero code or a caught parse error.
        throw new IOException();
    }

}
