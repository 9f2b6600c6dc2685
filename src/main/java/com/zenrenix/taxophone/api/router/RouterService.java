/*
 * Fetches a route as a JsonObject from a caller-built full URL.
 */
package com.zenrenix.taxophone.api.router;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RouterService {
    @GET
    Call<JsonObject> getRoute(@Url String url);
}
