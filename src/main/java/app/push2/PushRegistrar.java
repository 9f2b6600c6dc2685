/*
 * Both methods read the device id from SessionDataLoader and send the request through
 * PushRegistrationManager. They keep the PushPrefs processed flag in step with the result, and
 * both treat a null response or a non-2xx response as failure.
 */
package app.push2;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.orderpush.PushPrefs;
import app.push.PushRegistrationManager;
import app.startup.SessionDataLoader;

import retrofit2.Response;

/**
 * Registers this device's push token with the push server and removes registrations. Both calls
 * block, so callers run them off the main thread.
 */
public class PushRegistrar {

    /**
     * Sends the stored push token under this device's id; a success marks the token as handled.
     * Without a token there is nothing to register and the answer is false.
     */
    public Boolean registerDevice(boolean notificationsEnabled) {
        String pushToken = PushPrefs.getPushToken();
        // A null or empty token returns before any request is made, and the processed flag is left
        // unchanged.
        if (TextUtils.isEmpty(pushToken)) {
            return false;
        }
        JsonObject params = new JsonObject();
        params.addProperty("device_id", SessionDataLoader.getInstance().getDeviceId());
        params.addProperty("token", pushToken);
        params.addProperty("platform", "android");
        params.addProperty("notifications_enabled", notificationsEnabled);

        // On failure the processed flag stays as it was, so a token that was not yet handled stays
        // unhandled and can be sent again later.
        boolean registered = isSuccessful(PushRegistrationManager.getInstance().registerDevice(params));
        if (registered) {
            PushPrefs.setPushTokenProcessed(true);
        }
        return registered;
    }

    /**
     * Removes this device's registration for the signed-in user the callers name (user id, phone
     * or access token; without one there is nothing to remove). The server keeps the registration
     * under the device id registerDevice sent, so that id is the one sent here. With resetProcessed
     * a success makes the token count as not handled, so the next start registers it again.
     */
    public Boolean unregisterDevice(String userKey, boolean resetProcessed) {
        // userKey is only checked for emptiness; the request itself carries nothing but the device
        // id.
        if (TextUtils.isEmpty(userKey)) {
            return false;
        }
        String deviceId = SessionDataLoader.getInstance().getDeviceId();
        boolean removed = isSuccessful(PushRegistrationManager.getInstance().unregisterDevice(deviceId));
        // Without resetProcessed, a successful removal leaves the flag set, so the token still
        // counts as handled.
        if (removed && resetProcessed) {
            PushPrefs.setPushTokenProcessed(false);
        }
        return removed;
    }

    /**
     * The response may be null, and that counts as a failure just as a non-2xx status does.
     */
    private static boolean isSuccessful(Response<JsonObject> response) {
        return response != null && response.isSuccessful();
    }
}
