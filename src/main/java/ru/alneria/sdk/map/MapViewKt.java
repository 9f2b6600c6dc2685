/*
 * Helpers that read night mode from an Android Configuration and set a map's theme attribute from
 * the theme's name.
 */
package ru.alneria.sdk.map;

import android.content.res.Configuration;

/** @hide */
public final class MapViewKt {
    static final boolean getNightMode(Configuration configuration) {
        // Masking uiMode keeps only the night bits, so only UI_MODE_NIGHT_YES counts; NO or
        // UNDEFINED give false.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static final void setTheme(Map map, MapTheme theme) {
        MapExtraKt.setAttribute(map, "theme", new AttributeValue(theme.getName()));
    }
}
