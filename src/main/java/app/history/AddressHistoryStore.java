/*
 * A single static setter that writes the history string through PreferencesStore.
 */
package app.history;

import android.text.TextUtils;

import app.prefs.PreferencesStore;

/**
 * The address history kept in the preferences under "AddressesHistory".
 */
public abstract class AddressHistoryStore {
    private static final String KEY_ADDRESSES_HISTORY = "AddressesHistory";

    /** An empty history leaves the key absent. */
    public static void saveAddressHistory(String addresses) {
        // TextUtils.isEmpty is true for both null and empty text, so neither replaces a history
        // already stored.
        if (!TextUtils.isEmpty(addresses)) {
            PreferencesStore.putString(KEY_ADDRESSES_HISTORY, addresses);
        }
    }
}
