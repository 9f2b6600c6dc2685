/*
 * Registers a device by posting a JSON body and removes it by an id in the path; neither method
 * declares a header.
 */
package com.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PushApiService {

    @POST("device_info")
    Call<JsonObject> registerDevice(@Body JsonObject requestBody);

    @DELETE("device_info/{device_id}")
    Call<JsonObject> unregisterDevice(@Path("device_id") String deviceId);
}
