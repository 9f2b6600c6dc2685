package ru.alneria.sdk.map;

import android.content.res.Configuration;

/** @hide */
public final class MapViewKt {
    static final boolean getNightMode(Configuration $this$isNightMode) {
        // Masks with UI_MODE_NIGHT_MASK (48). Only UI_MODE_NIGHT_YES (32) gives true, so an
        // undefined mode counts as day.
        return ($this$isNightMode.uiMode & 48) == 32;
    }

    static final void setTheme(Map $this$theme, MapTheme theme) {
        // The theme name is stored in the map attribute "theme".
        MapExtraKt.setAttribute($this$theme, "theme", new AttributeValue(theme.getName()));
    }
}
