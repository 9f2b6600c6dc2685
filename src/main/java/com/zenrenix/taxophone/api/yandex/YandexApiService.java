/*
 * Retrofit calls to geocoder and locator endpoints whose full address is passed on each call
 * through @Url, so one interface serves any host; replies come back as raw Gson JsonObject.
 */
package com.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import okhttp3.RequestBody;

public interface YandexApiService {
    /**
     * Sends the geocode text with format, lang and apikey as query parameters; Retrofit omits any
     * query parameter whose value is null.
     */
    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String geocode,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("apikey") String apiKey);

    /**
     * Same request shape with the ll, spn and rspn strings added; callers must pre-format them,
     * since they go out exactly as given.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String address,
                                              @Query("ll") String ll,
                                              @Query("spn") String spn,
                                              @Query("rspn") String rspn,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("apikey") String apiKey);

    /**
     * The locator request (a form with the "json" field) goes as the body of a POST.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String url, @Body RequestBody body);

}
