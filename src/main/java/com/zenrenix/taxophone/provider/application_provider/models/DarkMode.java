package com.zenrenix.taxophone.provider.application_provider.models;

import androidx.annotation.Keep;

/**
 * Kept by name, so renaming the constants can break stored or reflected values.
 */
@Keep
public enum DarkMode {
    //Темный режим
    DARK,

    //Светлый режим
    WHITE,

    //Системный режим
    SYSTEM
}
