/*
 * Declares two Retrofit GET endpoints against a versioned path: one geocodes a text query and one
 * returns suggestions for a query. Each returns the raw response as a Gson JsonObject for the
 * caller to parse, and both carry the access key as an ordinary query parameter passed on every
 * call rather than as a header.
 */
package com.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Both paths are relative, so Retrofit resolves them against the base URL of the instance that
 * creates this interface. Every parameter is a String or Integer, so any argument passed as null
 * is left out of the query string. Paging values go as text, for example page "2" and page_size
 * "10".
 */
public interface AllaLinApiService {

    //Geocoding
    @GET("3.0/items/geocode")
    Call<JsonObject> forwardGeocodeWithAllaLin(@Query("q") String searchQuery,
                                         @Query("point") String point,
                                         @Query("radius") Integer radius,
                                         @Query("fields") String fields,
                                         @Query("type") String type,
                                         @Query("search_type") String searchType,
                                         @Query("sort") String sort,
                                         @Query("page") String page,
                                         @Query("page_size") String pageSize,
                                         @Query("format") String format,
                                         @Query("locale") String locale,
                                         @Query("region_id") String regionId,
                                         @Query("key") String key,
                                         @Query("location") String location,
                                         @Query("viewpoint1") String viewpoint1,
                                         @Query("viewpoint2") String viewpoint2);

    //Suggestions
    @GET("3.0/suggests")
    Call<JsonObject> suggestWithAllaLin(@Query("q") String query,
                                         @Query("region_id") String regionId,
                                         @Query("page") String page,
                                         @Query("page_size") String pageSize,
                                         @Query("fields") String fields,
                                         @Query("key") String key,
                                         @Query("location") String location,
                                         @Query("viewpoint1") String viewpoint1,
                                         @Query("viewpoint2") String viewpoint2);

}
