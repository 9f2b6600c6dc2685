/*
 * Declares Retrofit GET calls to a geo service, each returning the raw JSON reply as a Gson
 * JsonObject for the caller to parse; the base URL comes from whatever Retrofit instance builds
 * this interface.
 */
package com.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TMGeoserviceApiService {

    /**
     * Looks up the address nearest to a coordinate, sending lat, lon and an integer radius as
     * query parameters.
     */
    @GET("search_nearest_address")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double lat,
                                                    @Query("lon") double lon,
                                                    @Query("radius") int radius);

    /**
     * Free-text address search; each boolean goes out as true or false, and the hint_lat, hint_lon
     * and hint_radius values are passed through unchanged.
     */
    @GET("search_addresses_by_text")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(
            @Query("text") String address,
            @Query("city") String city,
            @Query("priority_cities") String priorityCities,
            @Query("search_streets") boolean isSearchStreets,
            @Query("search_houses") boolean isSearchHouses,
            @Query("search_points") boolean isSearchPoints,
            @Query("search_cities") boolean isSearchCities,
            @Query("max_addresses_count") int maxAddressesCount,
            @Query("hint_lat") double latitude,
            @Query("hint_lon") double longitude,
            @Query("hint_radius") double radiusInKM,
            @Query("exact_house") boolean isExactHouse,
            @Query("search_method") String searchMethod
    );

    @GET("timezone_by_coord")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double lat,
                                         @Query("lon") double lon);
}
