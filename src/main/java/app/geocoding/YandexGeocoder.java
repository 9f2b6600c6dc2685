/*
 * Sends a geocoding request through GeocoderApi and parses the body with a shared stateless
 * parser. A null response, a missing body or an unsuccessful status is logged and becomes null,
 * which parseAll maps to an empty list.
 */
package app.geocoding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.address3.GeocodingProvider;
import app.geocode2.GeocoderApi;
import app.log.AppLogger;
import retrofit2.Response;

public abstract class YandexGeocoder {

    private static final YandexAddressParser parser = new YandexAddressParser();

    private static JsonElement fetchResponse(String address, String lang, String proxy) {
        Response<JsonObject> response = GeocoderApi.getInstance().reverseGeocode(address, lang, proxy);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            AppLogger.getInstance().debugTagged(GeocodingProvider.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();
    }

    /**
     * Never returns null; when the request fails or nothing parses, the result is an empty list.
     */
    public static ArrayList fetchAddresses(String address, String lang, String proxy) {
        JsonElement response = fetchResponse(address, lang, proxy);
        return parser.parseAll(response);
    }
}
