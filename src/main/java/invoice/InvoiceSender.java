/*
 * Creates a payment invoice on the backend. It validates the parameter, serializes it with Gson
 * into a JsonObject, and sends it through the ApiClient singleton with the current access token
 * from AuthProvider. The response's code field decides the result: 0 returns true, 162 throws
 * InvoiceLimitException, and any other value returns false.
 */
package invoice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import api.ApiClient;

import app.log.AppLogger;

import auth.AuthProvider;

import retrofit2.Response;

public abstract class InvoiceSender {

    /**
     * Null or invalid input throws a plain Exception before the token is read or any request is
     * made.
     */
    public static boolean sendInvoice(CreateInvoiceParam requestParam) throws Exception {
        if (requestParam == null) {
            throw new Exception("Request param can't be null");
        }

        if (!requestParam.isValid()) {
            throw new Exception("Request param can't be empty");
        }

        String token = AuthProvider.getInstance().getAccessToken();

        Gson gson = new Gson();
        String json = gson.toJson(requestParam);
        // The round trip through a JSON string yields the JsonObject body that
        // createInvoiceForPayment takes.
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();

        Response<JsonObject> result = ApiClient.getInstance()
                .createInvoiceForPayment(token, body);

        // A null response, an unsuccessful status or an empty body skips parsing and returns false
        // without logging.
        if ((result != null) && result.isSuccessful() && (result.body() != null)) {
            JsonObject resultBody = result.body();
            try {
                int resultCode = resultBody.get("code").getAsInt();
                if(resultCode == 162) {
                    throw new InvoiceLimitException();
                } else {
                    return resultCode == 0;
                }
            } catch (JsonParseException | IllegalStateException | NullPointerException
                    | NumberFormatException | UnsupportedOperationException exception) {
                AppLogger.getInstance().logException(exception);
            }
        }

        return false;
    }

    /**
     * Thrown for response code 162; it carries no message or fields.
     */
    public static class InvoiceLimitException extends Exception {
    }
}
