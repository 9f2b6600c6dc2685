/*
 * Returns the exclude_languages string from the shared customization manager instance.
 */
package app.locale;

import app.config2.CustomizationManager;

public abstract class ExcludedLanguages {

    public static String getExcludedLanguages() {
        return CustomizationManager.getInstance().getString("exclude_languages");
    }
}
