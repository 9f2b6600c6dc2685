/*
 * Builds a reverse geocoding request from a position, a search radius and four provider flags,
 * sends it through the API client's forwardGeocode call, and turns the JSON reply into
 * SuggestedAddressZenreNix objects tagged with the TAXI_MASTER source. search chains
 * buildSearchRequest straight into parseAddresses. When there is no response or body, the builder
 * returns null; parseAddresses then throws inside its own try block and hands back an empty list.
 */
package app.address2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;

import retrofit2.Response;

import app.address3.GeocodingManager;

import api.ApiClient;

import app.log.AppLogger;

public abstract class GeocodingSearch {
    public static ArrayList<SuggestedAddress> search(GeoPosition geoPosition, double radius, boolean searchInGoogle, boolean searchInTm, boolean search2GIS, boolean searchInMapmd) {

        // The coordinates are turned into strings here and parsed back with Float.valueOf in the
        // builder, so the request carries them at float precision.
        return (parseAddresses(buildSearchRequest(radius, String.valueOf(geoPosition.getLatitude()), String.valueOf(geoPosition.getLongitude()), searchInGoogle, searchInTm, search2GIS, searchInMapmd)));
    }

    private static JsonObject buildSearchRequest(double radius, String latitude, String longitude, boolean searchInGoogle, boolean searchInTm, boolean search2GIS, boolean searchInMapmd) {
        JsonObject body = new JsonObject();

        body.addProperty("radius", radius);
        // The narrowing to float keeps only about seven significant digits, so a latitude like
        // 47.0123456789 is sent rounded.
        body.addProperty("lat", Float.valueOf(latitude));
        body.addProperty("lon", Float.valueOf(longitude));
        body.addProperty("search_in_google", searchInGoogle);
        body.addProperty("search_in_tm", searchInTm);
        body.addProperty("search_in_2gis", search2GIS);
        body.addProperty("search_in_mapmd", searchInMapmd);

        Response<JsonObject> response = ApiClient.getInstance().forwardGeocode(body);

        // Returning null here leads parseAddresses to an empty list, not to an exception reaching
        // the caller.
        if (response == null || response.body() == null) {
            AppLogger.getInstance().debugTagged(GeocodingSearch.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }
        return response.body();
    }

    /**
     * Reads the data.addresses array. A missing data object or addresses array gives an empty
     * list. A malformed entry ends the whole loop through the catch below: entries added before it
     * are kept and later ones are dropped.
     */
    static ArrayList<SuggestedAddress> parseAddresses(JsonObject jsonObject) {
        ArrayList<SuggestedAddress> list = new ArrayList<>();
        SuggestedAddress.AddressType type;
        String city, street, house, point;
        String addressType;
        double lat, lon;
        try {
            JsonObject data = jsonObject.getAsJsonObject("data");
            if(data == null)return list;
            JsonArray addresses = data.getAsJsonArray("addresses");
            if(addresses == null)return list;
            for (JsonElement addressElement : addresses) {
                JsonObject address = (JsonObject) addressElement;


                // get returns null for an absent key, and getAsString throws on a JSON null.
                // Either case lands in the catch block, so every field listed here must be present
                // in every entry.
                city = address.get("city").getAsString();
                street = address.get("street").getAsString();
                house = address.get("house").getAsString();
                point = address.get("point").getAsString();

                addressType = address.get("kind").getAsString();
                lat = address.get("lat").getAsDouble();
                lon = address.get("lon").getAsDouble();

                // Reset on each pass, so an unknown or missing-case kind gives a null type instead
                // of the previous entry's type.
                type = null;
                if (addressType != null) {
                    switch (addressType) {
                        case "house":
                            type = SuggestedAddress.AddressType.HOUSE;
                            break;
                        case "street":
                            type = SuggestedAddress.AddressType.STREET;
                            break;
                        case "point":
                            type = SuggestedAddress.AddressType.POINT;
                            break;
                    }
                }

                GeoPosition geoPosition = new GeoPosition(lat, lon);

                list.add(new SuggestedAddressZenreNix(street, house, city, point, geoPosition, type, GeocodingManager.GeocodingSource.TAXI_MASTER, null));
            }}
            catch (Exception e){
                AppLogger.getInstance().logException(e);
            }
        return list;
    }

}
