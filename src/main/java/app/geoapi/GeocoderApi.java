/*
 * Singleton wrapper that turns each TMGeoserviceApiService request into a synchronous Retrofit
 * call. The three public methods build a Call from apiService and pass it to execute, which logs
 * the request, runs it on the calling thread, and logs the response or the exception.
 */
package app.geoapi;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import app.log.AppLogger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Blocking calls to the TM geo service: nearest address, address search by text, time zone.
 * Each returns null when the service is not injected or the call fails.
 */
public class GeocoderApi {
    private static GeocoderApi instance;

    /**
     * Package-private so that field injection and GeocoderApiInjector can set it; it stays null if
     * neither fills it.
     */
    TMGeoserviceApiService apiService;

    private GeocoderApi() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    /**
     * Synchronized so that threads racing on the first call still get one instance, and the
     * constructor's injection runs only once.
     */
    public static synchronized GeocoderApi getInstance() {
        if (instance == null) {
            instance = new GeocoderApi();
        }
        return instance;
    }

    /** The nearest address to the point within radius (metres). */
    public Response<JsonObject> reverseGeocode(double latitude, double longitude, int radius) {
        if (apiService == null) return null;
        return execute(apiService.forwardGeocodeWithTMGeoservice(latitude, longitude, radius));
    }

    public Response<JsonObject> searchAddresses(String address, String city, String priorityCities,
                                                boolean searchStreets, boolean searchHouses, boolean searchPoints,
                                                boolean searchCities, int maxCount, double latitude, double longitude,
                                                double radiusKm, boolean exactHouse, String searchMethod) {
        if (apiService == null) return null;
        return execute(apiService.reverseGeocodeWithTMGeoservice(address, city, priorityCities, searchStreets,
                searchHouses, searchPoints, searchCities, maxCount, latitude, longitude, radiusKm, exactHouse, searchMethod));
    }

    public Response<JsonObject> getTimeZone(double latitude, double longitude) {
        if (apiService == null) return null;
        return execute(apiService.getTimezoneByCoords(latitude, longitude));
    }

    private static Response<JsonObject> execute(Call<JsonObject> call) {
        AppLogger.getInstance().logRequest(call.request(), "geocoder_api");
        try {
            // Blocks until the server answers. An HTTP error status still returns a Response, so
            // callers check isSuccessful.
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
