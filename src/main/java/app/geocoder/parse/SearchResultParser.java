/*
 * Runs an address search through GeocoderApi and turns the JSON "addresses" array into a list of
 * SuggestedAddressZenreNix entries tagged TAXI_MASTER. searchAddresses forwards its filters to
 * requestSearch, which returns the response body or an empty JsonObject, and parseAddresses walks
 * the array entry by entry. Parse errors come back as an empty list, or as the entries parsed
 * before the failing one.
 */
package app.geocoder.parse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;

import retrofit2.Response;

import app.address3.GeocodingManager;
import app.geoapi.GeocoderApi;
import app.log.AppLogger;

public abstract class SearchResultParser
{
    /**
     * An empty object instead of null means a failed request parses to an empty list rather than
     * being reported separately.
     */
    private static JsonObject requestSearch(String city, String street, String house, boolean pointsOnly, boolean streetOnly, boolean houseOnly, boolean isYandex, int limit, double latitude, double longitude, double searchRadius, boolean searchStrict, String searchWays) {
        Response<JsonObject> jsonObjectResponse = GeocoderApi.getInstance().searchAddresses(city, street, house, pointsOnly, streetOnly, houseOnly, isYandex, limit, latitude, longitude, searchRadius, searchStrict, searchWays);
        if (jsonObjectResponse != null && jsonObjectResponse.body() != null) {
            return jsonObjectResponse.body();
        }
        AppLogger.getInstance().debugTagged(SearchResultParser.class, "geocoder_api", "response или response.body = null");
        return new JsonObject();
    }

    /**
     * Raw list whose elements are SuggestedAddress; a null input or a missing "addresses" key
     * gives an empty list.
     */
    static ArrayList parseAddresses(JsonObject addresses) {
        ArrayList addressesList = new ArrayList();
        if (addresses != null) {
            try {
                // A non-array "addresses" value throws ClassCastException and the catch returns
                // the still-empty list.
                JsonArray addressesJArray = addresses.getAsJsonArray("addresses");
                if (addressesJArray != null && addressesJArray.isJsonArray())
                {
                    for (JsonElement element: addressesJArray) {
                        // An element that is not an object throws here and stops the loop; entries
                        // added before it are kept.
                        JsonObject addressObject = (JsonObject) element;

                        String kind = null;
                        if (addressObject.get("kind") != null)
                            kind = addressObject.get("kind").getAsString();

                        SuggestedAddress.AddressType addressType;
                        // Guarded because switching on a null string throws; a missing kind is
                        // UNKNOWN.
                        if (kind != null) {
                            switch (kind) {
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
                        } else {
                            addressType = SuggestedAddress.AddressType.UNKNOWN;
                        }

                        // All six elements are read up front but used only for the known kinds.
                        JsonElement cityElement = addressObject.get("city");
                        JsonElement streetElement = addressObject.get("street");
                        JsonElement houseElement = addressObject.get("house");
                        JsonElement pointElement = addressObject.get("point");
                        JsonElement latElement = addressObject.get("lat");
                        JsonElement lonElement = addressObject.get("lon");

                        String city = "";
                        String street = "";
                        String house = "";
                        String point = "";

                        GeoPosition geoPosition = null;

                        // Only the three known kinds read their fields; any other kind keeps empty
                        // strings and a null position, e.g. kind "district" gives an UNKNOWN entry
                        // with everything blank.
                        if (kind != null && (kind.equals("point") || kind.equals("street") || kind.equals("house"))) {
                            // Text fields are not individually guarded, so a JSON null or object
                            // here throws and ends the whole loop.
                            if (cityElement != null)
                                city = cityElement.getAsString();

                            if (streetElement != null)
                                street = streetElement.getAsString();

                            if (houseElement != null)
                                house = houseElement.getAsString();

                            if (pointElement != null)
                                point = pointElement.getAsString();

                            double lat = 0;
                            if (latElement != null)
                            {
                                // A bad lat is logged and left at 0 while parsing goes on, unlike
                                // a bad text field.
                                try
                                {
                                    lat = latElement.getAsDouble();
                                }
                                catch (Exception ex)
                                {
                                    AppLogger.getInstance().logException(ex);
                                }
                            }

                            double lon = 0;
                            if (lonElement != null)
                            {
                                try
                                {
                                    lon = lonElement.getAsDouble();
                                }
                                catch (Exception ex)
                                {
                                    AppLogger.getInstance().logException(ex);
                                }
                            }

                            // A missing lat or lon therefore yields 0 in that coordinate.
                            geoPosition = new GeoPosition(lat, lon);
                        }

                        if (kind != null && kind.equals("point") && pointElement != null)
                        {
                            point = pointElement.getAsString();
                        }

                        // Streets carry no position even when lat and lon are present:
                        // {"kind":"street","street":"Main","lat":1,"lon":2} becomes a STREET named
                        // Main with a null position.
                        if (addressType == SuggestedAddress.AddressType.STREET)
                            geoPosition = null;

                        addressesList.add(new SuggestedAddressZenreNix(
                            street,
                            house,
                            city,
                            point,
                            geoPosition,
                            addressType,
                            GeocodingManager.GeocodingSource.TAXI_MASTER,
                            null
                        ));
                    }

                    return (ArrayList)addressesList;
                }
                else
                {
                    return (ArrayList)addressesList;
                }
            } catch (Exception ex) {
                AppLogger appLogger = AppLogger.getInstance();
                appLogger.logException(ex);
            }
        }
        // Reached for a null input or after a caught exception, returning whatever was collected
        // so far.
        return (ArrayList)addressesList;
    }

    /**
     * Arguments pass positionally to requestSearch and on to GeocoderApi.searchAddresses in the
     * same order.
     */
    public static ArrayList searchAddresses(String city, String street, String house, boolean pointsOnly, boolean streetOnly, boolean houseOnly, boolean exactCityOnly, int limit, double latitude, double longitude, double searchRadius, boolean exactSearch, String searchWays) {
        JsonObject jsonObjectResponse = requestSearch(city, street, house, pointsOnly, streetOnly, houseOnly, exactCityOnly, limit, latitude, longitude, searchRadius, exactSearch, searchWays);
        if (jsonObjectResponse != null) {
            return parseAddresses(jsonObjectResponse);
        }
        return null;
    }
}
