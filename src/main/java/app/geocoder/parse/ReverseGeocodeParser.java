/*
 * Turns a coordinate into one suggested address: reverseGeocode asks GeocoderApi for what lies at
 * that point within a radius, requestReverse unwraps the body, and parseSuggestedAddress reads its
 * nested "address" object into a SuggestedAddressZenreNix tagged TM_GEO_SERVICE. A missing
 * response or body, a missing "address" object and any parse exception all end as null.
 */
package app.geocoder.parse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import retrofit2.Response;

import app.address2.GeocodingSearch;
import app.address3.GeocodingManager;
import app.geoapi.GeocoderApi;
import app.log.AppLogger;

public abstract class ReverseGeocodeParser {
    /**
     * pos must not be null, since its coordinates are read before any request is made.
     */
    public static SuggestedAddress reverseGeocode(GeoPosition pos, int searchRadius) {
        return parseSuggestedAddress(requestReverse(pos.getLatitude(), pos.getLongitude(), searchRadius));
    }

    private static JsonObject requestReverse(double latitude, double longitude, int radius) {
        // GeocoderApi may hand back null; both that and an empty body are logged and mapped to
        // null.
        Response<JsonObject> jsonObjectResponse = GeocoderApi.getInstance().reverseGeocode(latitude, longitude, radius);
        if (jsonObjectResponse != null && jsonObjectResponse.body() != null) {
            return jsonObjectResponse.body();
        }

        AppLogger.getInstance().debugTagged(GeocodingSearch.class, "geocoder_api", "response или response.body = null");
        return null;
    }

    /**
     * Absent text fields become "" and absent lat or lon become 0, so
     * {"address":{"kind":"house","street":"Main","house":"5"}} gives a HOUSE at 0,0 with an empty
     * city and point.
     */
    static SuggestedAddress parseSuggestedAddress(JsonObject addresses) {
        if (addresses == null) {
            return null;
        } else {
            try {
                // A non-object "address" value throws ClassCastException, which the catch below
                // turns into null.
                JsonObject jsonAddress = addresses.getAsJsonObject("address");
                if (jsonAddress == null) {
                    return null;
                }

                String kind = null;
                JsonElement kindElement = jsonAddress.get("kind");
                if (kindElement != null)
                    kind = kindElement.getAsString();

                String city = "";
                JsonElement cityElement = jsonAddress.get("city");
                if (cityElement != null)
                    city = cityElement.getAsString();

                String street = "";
                JsonElement streetElement = jsonAddress.get("street");
                if (streetElement != null)
                    street = streetElement.getAsString();

                String house = "";
                JsonElement houseElement = jsonAddress.get("house");
                if (houseElement != null)
                    house = houseElement.getAsString();

                String point = "";
                JsonElement pointElement = jsonAddress.get("point");
                if (pointElement != null)
                    point = pointElement.getAsString();

                double lat = 0;
                JsonElement latElement = jsonAddress.get("lat");
                if (latElement != null)
                    lat = latElement.getAsDouble();

                double lon = 0;
                JsonElement lonElement = jsonAddress.get("lon");
                if (lonElement != null)
                    lon = lonElement.getAsDouble();

                SuggestedAddress.AddressType addressType;
                // Switching on a null string would throw, so a missing kind becomes "", which like
                // any unlisted kind maps to UNKNOWN.
                switch (kind != null ? kind : "") {
                    case "point":
                        addressType = SuggestedAddress.AddressType.POINT;
                        break;
                    case "street":
                        addressType = SuggestedAddress.AddressType.STREET;
                        break;
                    case "house":
                        addressType = SuggestedAddress.AddressType.HOUSE;
                        break;
                    default:
                        addressType = SuggestedAddress.AddressType.UNKNOWN;
                        break;
                }

                return new SuggestedAddressZenreNix(
                        street,
                        house,
                        city,
                        point,
                        new GeoPosition(lat, lon),
                        addressType,
                        GeocodingManager.GeocodingSource.TM_GEO_SERVICE,
                        null
                );
            } catch (Exception ex) {
                // The exception is logged and control falls through to the null return.
                AppLogger appLogger = AppLogger.getInstance();
                appLogger.logException(ex);
            }
            return null;
        }
    }
}
