/*
 * Lazily created singleton that sends geocoding and suggestion requests through an injected
 * Retrofit service, logging every request, response and thrown exception under one tag. Both
 * methods block on execute() until the reply arrives and return the raw Response, so a non-2xx
 * status still comes back as a Response while only thrown failures give null.
 */
package app.geocoder.api;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import retrofit2.Call;
import retrofit2.Response;

import app.log.AppLogger;
import app.search2.AddressSearchManager;

public class AllaLinGeocoder {

    private static AllaLinGeocoder instance;

    /**
     * Package-private so AllaLinGeocoderBinder can assign it; the constructor's inject() passes
     * this instance to the application's injector.
     */
    AllaLinApiService apiService;

    private AllaLinGeocoder() {
        inject();
    }

    public static AllaLinGeocoder getInstance() {
        if (instance==null)
            instance = new AllaLinGeocoder();
        return instance;
    }

    private void inject() {
        TaxophoneApplication
                .getApplication()
                .injector
                .getApiService()
                .inject(this);
    }

    public Response forwardGeocode(String query, String point, Integer radius, String fields, String type, String searchType, String sort, String pageSize, String locale, String regionId, String key, String location, String viewpoint1, String viewpoint2) {

        // The literals "1" and "json" fill fixed slots; every other argument goes through from the
        // caller unchanged.
        Call<JsonObject> call = apiService.forwardGeocodeWithAllaLin(query, point, radius, fields, type, searchType, sort, "1", pageSize, "json", locale, regionId, key, location, viewpoint1, viewpoint2);
        AppLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");
        try {
            Response<JsonObject> callback = call.execute();
            AppLogger.getInstance().logResponse(callback, "DOUBLE_GIS_API");
            return callback;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

    }

    public Response suggest(String query, String regionId, String pageSize, String key, String location, String viewpoint1, String viewpoint2) {
        // The field list requested for each suggestion is fixed here, not chosen by the caller.
        Call<JsonObject> call = apiService.suggestWithAllaLin(query, regionId, "1", pageSize, "items.address,items.adm_div,items.geometry.selection,items.point", key, location, viewpoint1, viewpoint2);
        // Handed to AddressSearchManager before execute(), so that manager holds the in-flight
        // call while this thread waits.
        AddressSearchManager.getInstance().setPendingCall(call);
        AppLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");
        try {
            Response<JsonObject> callback = call.execute();
            AppLogger.getInstance().logResponse(callback, "DOUBLE_GIS_API");
            return callback;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }


}
