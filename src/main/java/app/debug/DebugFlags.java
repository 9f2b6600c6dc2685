/*
 * Reads two debug switches from stored preferences, each false by default; logging also turns on
 * when a boolean app resource is true, whatever the preference says.
 */
package app.debug;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.prefs.PreferencesStore;

/**
 * Debug flag queries.
 */
public abstract class DebugFlags {

    public static boolean isLoggingEnabled() {
        return PreferencesStore.getBooleanWithDefault("IsLoggingEnabled", false)
                || TaxophoneApplication.instance().getResources().getBoolean(R.bool.is_option_active);
    }

    public static boolean isSigEnabled() {
        return PreferencesStore.getBooleanWithDefault("sig", false);
    }
}
