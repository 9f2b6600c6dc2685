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

/**
 * Sends a reverse lookup around one point to the backend and converts the reply into address
 * suggestions, one per returned entry.
 */
public abstract class GeocodingSearch {
    public static ArrayList<SuggestedAddress> search(GeoPosition geoPosition, double radius, boolean searchInGoogle, boolean searchInTm, boolean search2GIS, boolean searchInMapmd) {

        // Calls the network synchronously, so it must not run on the main thread. A failed request
        // yields an empty list, not null.
        return (parseAddresses(buildSearchRequest(radius, String.valueOf(geoPosition.getLatitude()), String.valueOf(geoPosition.getLongitude()), searchInGoogle, searchInTm, search2GIS, searchInMapmd)));
    }

    private static JsonObject buildSearchRequest(double radius, String latitude, String longitude, boolean searchInGoogle, boolean searchInTm, boolean search2GIS, boolean searchInMapmd) {
        JsonObject mBody = new JsonObject();

        mBody.addProperty("radius", radius);
        // The coordinates are narrowed to float before sending, which keeps roughly 7 significant
        // digits, about one metre at typical latitudes.
        mBody.addProperty("lat", Float.valueOf(latitude));
        mBody.addProperty("lon", Float.valueOf(longitude));
        mBody.addProperty("search_in_google", searchInGoogle);
        mBody.addProperty("search_in_tm", searchInTm);
        mBody.addProperty("search_in_2gis", search2GIS);
        mBody.addProperty("search_in_mapmd", searchInMapmd);

        Response<JsonObject> response = ApiClient.getInstance().forwardGeocode(mBody);

        if (response == null || response.body() == null) {
            AppLogger.getInstance().debugTagged(GeocodingSearch.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }
        return response.body();
    }

    /**
     * Any malformed entry ends parsing inside the catch. Entries already parsed are returned and
     * the rest are dropped.
     */
    static ArrayList<SuggestedAddress> parseAddresses(JsonObject jsonObject) {
        ArrayList<SuggestedAddress> list = new ArrayList<>();
        SuggestedAddress.AddressType type;
        String city, street, house, point;
        String addressType;
        double lat, lon;
        try {
            // A null jsonObject throws here, and the catch turns that into an empty list.
            JsonObject mData = jsonObject.getAsJsonObject("data");
            if(mData == null)return list;
            JsonArray mAddresses = mData.getAsJsonArray("addresses");
            if(mAddresses == null)return list;
            for (JsonElement mAddress : mAddresses) {
                // Every entry must be an object with all seven fields present. A missing field or
                // a JSON null makes get() or getAsString() throw.
                JsonObject extractedTag = (JsonObject) mAddress;


                city = extractedTag.get("city").getAsString();
                street = extractedTag.get("street").getAsString();
                house = extractedTag.get("house").getAsString();
                point = extractedTag.get("point").getAsString();

                addressType = extractedTag.get("kind").getAsString();
                lat = extractedTag.get("lat").getAsDouble();
                lon = extractedTag.get("lon").getAsDouble();

                // An unknown kind leaves the type null, and the address is still added.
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

                GeoPosition mGeoPosition = new GeoPosition(lat, lon);

                list.add(new SuggestedAddressZenreNix(street, house, city, point, mGeoPosition, type, GeocodingManager.GeocodingSource.TAXI_MASTER, null));
            }}
            catch (Exception e){
                AppLogger.getInstance().logException(e);
            }
        return list;
    }

}
