/*
 * readDeviceId prefers the system's ANDROID_ID. When that is null or empty, it creates a random
 * UUID once and saves it under "DeviceId". Every later call reads the saved value back.
 */
package app.security;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import app.prefs.PreferencesStore;

/**
 * The id this device is known by on the servers: the system's Android id, or where there is none a
 * random id kept in the preferences, so it stays the same across starts.
 */
public class DeviceIdProvider {
    private static final String KEY_DEVICE_ID = "DeviceId";

    public String readDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        String stored = PreferencesStore.getString(KEY_DEVICE_ID);
        // The UUID is saved before it is returned, so two calls never give different ids unless
        // the preference is cleared.
        if (TextUtils.isEmpty(stored)) {
            stored = UUID.randomUUID().toString();
            PreferencesStore.putStringSync(KEY_DEVICE_ID, stored);
        }
        return stored;
    }
}
