/*
 * Sends synchronous requests to the Yandex geocoder and locator through an injected
 * YandexApiService and returns the raw Retrofit responses. The private constructor calls register,
 * which asks the application's injector to fill apiService. Until that field is set, all three
 * request methods return null without sending anything. Each request logs the outgoing call and
 * the reply under the YANDEX_API tag, and any exception thrown during execution is logged and
 * turned into a null result. The locale and search key are looked up again for each geocode
 * request.
 */
package app.geocode2;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import app.geocoding.YandexLocaleMapper;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.search2.AddressSearchManager;

import retrofit2.Call;
import retrofit2.Response;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class GeocoderApi {
    /**
     * Both URLs are read from string resources when the class is initialised, so the application
     * instance must exist before GeocoderApi is first used.
     */
    private static final String locatorUrl = TaxophoneApplication.instance().getString(R.string.yandex_locator_url);
    private static final String geocodeUrl = TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    private static GeocoderApi instance;

    /**
     * Package-private so that YandexServiceInjector, in the same package, can assign it.
     */
    YandexApiService apiService;

    private GeocoderApi() {
        this.register();
    }

    public static GeocoderApi getInstance() {
        if (instance == null) {
            instance = new GeocoderApi();
        }
        return instance;
    }

    private RequestBody buildLocatorBody(JsonObject cellTower) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // Without cell tower data an empty body is built.
        MultipartBody.Builder preparedBuilder = (cellTower != null)
                ? builder.setType(MultipartBody.FORM).addFormDataPart("json", cellTower.toString())
                : builder;
        return (cellTower != null) ? preparedBuilder.build() : RequestBody.create(null, new byte[0]);
    }

    private void register() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    public Response<JsonObject> forwardGeocode(String address) {
        if (this.apiService == null) return null;
        Call<JsonObject> call = this.apiService.forwardGeocodeWithYandex(
                geocodeUrl, address, "json",
                YandexLocaleMapper.getYandexLocale(LanguageManager.getInstance().getSystemLocale()),
                AddressSearchManager.getInstance().getYandexSearchApiKey());
        AppLogger.getInstance().logRequest(call.request(), "YANDEX_API");
        try {
            // execute blocks the calling thread until the reply arrives. An HTTP error status
            // still comes back as a Response, not as null.
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "YANDEX_API");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> locate(JsonObject cellTower) {
        if (this.apiService == null) return null;
        Call<JsonObject> call = this.apiService.getLocationWithYandexLocator(locatorUrl, this.buildLocatorBody(cellTower));
        AppLogger.getInstance().logRequest(call.request(), "YANDEX_API");
        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "YANDEX_API");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String coords, String kind, String precision) {
        if (this.apiService == null) return null;
        Call<JsonObject> call = this.apiService.reverseGeocodeWithYandex(
                geocodeUrl, coords, kind, precision, "1", "json",
                YandexLocaleMapper.getYandexLocale(LanguageManager.getInstance().getSystemLocale()),
                AddressSearchManager.getInstance().getYandexSearchApiKey());
        // The call is registered before it runs. If it is cancelled during execute, the resulting
        // exception is caught below and null is returned.
        AddressSearchManager.getInstance().setPendingCall(call);
        AppLogger.getInstance().logRequest(call.request(), "YANDEX_API");
        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "YANDEX_API");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
