/*
 * Reads the device-wide language code from the system resources' configuration.
 */
package app.locale;

import android.content.res.Resources;

public abstract class SystemLocale {

    public static String getSystemLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
