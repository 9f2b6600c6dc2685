/*
 * One localized text and its language code, matched by Translatable's getters.
 */
package com.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Translation {
    @SerializedName("name")
    public String name;
    @SerializedName("language_code")
    public String languageCode;
}
