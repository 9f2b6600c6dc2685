/*
 * Registers and unregisters the device for push notifications through an API service injected once
 * into a lazily created singleton. Each call runs synchronously and logs the response under the
 * PUSH_API tag.
 */
package app.push;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.push.PushApiService;

import app.log.AppLogger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class PushRegistrationManager {
    private static PushRegistrationManager instance;

    PushApiService pushApiService;

    private PushRegistrationManager() {
        inject();
    }

    public static PushRegistrationManager getInstance() {
        if (instance == null) {
            synchronized (PushRegistrationManager.class) {
                if (instance == null) {
                    instance = new PushRegistrationManager();
                }
            }
        }
        return instance;
    }

    private void inject() {
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
    }

    /**
     * Executes on the calling thread and blocks until the server answers; the response is returned
     * whatever its HTTP status, so callers must check it.
     */
    public Response<JsonObject> registerDevice(JsonObject params) {
        Call<JsonObject> call = pushApiService.registerDevice(params);

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "PUSH_API");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    public Response<JsonObject> unregisterDevice(String params) {
        Call<JsonObject> call = pushApiService.unregisterDevice(params);

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "PUSH_API");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }
}
