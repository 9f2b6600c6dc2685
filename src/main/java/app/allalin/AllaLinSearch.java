/*
 * Sends a forward geocoding request through AllaLinGeocoder and hands the JSON body to a shared
 * AllaLinParser, returning an empty list whenever the request or response fails. getLocationParam
 * builds the "longitude,latitude" string that callers can pass as a location, preferring the
 * device position over the selected city's circle center.
 */
package app.allalin;

import android.location.Location;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.city.LocationState;
import app.geocoder.api.AllaLinGeocoder;
import app.log.AppLogger;
import app.garlavex.GarlaVexManager;

import java.util.ArrayList;

import retrofit2.Response;

public abstract class AllaLinSearch {

    private static final AllaLinParser parser = new AllaLinParser();

    /**
     * Parameters pass unchanged to forwardGeocode; a null from requestSearch reaches parseItems,
     * which turns it into an empty list.
     */
    public static ArrayList search(
            String q, String point, Integer radius,
            String fields, String type, String searchType, String sort,
            String pageSize, String locale, String regionId, String key, String location, String viewpoint1,
            String viewpoint2) {

        JsonObject json = requestSearch(q, point, radius,
                fields, type, searchType, sort,
                pageSize, locale, regionId, key, location,
                viewpoint1, viewpoint2);

        return parser.parseItems(json);
    }

    private static JsonObject requestSearch(
            String q, String point, Integer radius,
            String fields, String type, String searchType, String sort,
            String pageSize, String locale, String regionId, String key, String location, String viewpoint1,
            String viewpoint2) {

        Response<JsonObject> response =
                AllaLinGeocoder.getInstance().forwardGeocode(q, point, radius, fields, type, searchType, sort,
                        pageSize, locale, regionId, key, location, viewpoint1, viewpoint2);

        // A null response, a null body and a non-2xx status are all reduced to null after a debug
        // log, so callers cannot tell them apart.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            AppLogger.getInstance().debugTagged(AllaLinSearch.class, "DOUBLE_GIS_API",
                    "response или response.body null");
            return null;
        }

        return response.body();
    }

    /**
     * Returns null when neither source is usable. %s formats each double with its toString, so the
     * decimal point is always '.' whatever the device locale: latitude 55.75 and longitude 37.62
     * give "37.62,55.75".
     */
    public static String getLocationParam() {

        // Если есть текущая геолокация, используем ее
        Location currentLocation = LocationState.getInstance().getCurrentLocation();

        // A coordinate of exactly 0 counts as missing, so a fix with latitude or longitude 0 falls
        // through to the selected city.
        if (currentLocation != null
                && currentLocation.getLatitude() != 0
                && currentLocation.getLongitude() != 0) {
            return String.format("%s,%s", currentLocation.getLongitude(), currentLocation.getLatitude());
        }

        // По выбранному пользователем городу
        CityInfo garlaVexCity = GarlaVexManager.getInstance().findSelectedCity();
        if (garlaVexCity == null) {
            return null;
        }

        CityInfo.CityCircle circle = garlaVexCity.getCityCircle();
        if (circle == null
                || circle.getLatitude() == 0
                || circle.getLongitude() == 0) {
            return null;
        }

        return String.format("%s,%s", circle.getLongitude(), circle.getLatitude());
    }

}
